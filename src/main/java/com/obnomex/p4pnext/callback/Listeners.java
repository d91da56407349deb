/*
 * Groups the callback interfaces for loading products, starting a payment and receiving cache
 * results. Implementers get product details, purchase ids, store tokens and dates through these
 * methods.
 */
package com.obnomex.p4pnext.callback;

import com.obnomex.p4pnext.billing.ProductDetails;

import java.util.Date;
import java.util.List;

public abstract class Listeners {

	public interface ProductsListener {
		void onProductsLoaded(List<ProductDetails> products);
	}

	public interface PaymentCallback {
		void onPurchase(String developerPayload, ProductDetails product, boolean purchaseStarted, Object data);
	}

    /**
     * Reports single purchases and subscriptions separately; only subscriptions carry a validity
     * range from validFrom to validTo.
     */
    public interface CacheListener {
        void onPurchaseResult(String purchaseId, String productIdentifier, Object context, String transactionId, String gpToken, String originalProductId);

        void onSubscriptionResult(String productId, String purchaseId, Object context, String transactionId, Date validFrom,
                                  Date validTo, String gpToken, String originalProductId);

        void onStatus(boolean success, int code);

        void onCompleted();
    }

}
