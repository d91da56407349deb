package com.obnomex.p4pnext.paylib.google;

import android.content.Intent;
import android.content.IntentSender;

import com.obnomex.p4pnext.billing.ProductDetails;
import com.obnomex.p4pnext.callback.Listeners;
import com.obnomex.p4pnext.paylib.BillingProvider;

/**
 * Handles the purchase updates dispatched by {@link BillingDispatcher}.
 * <p>
 * An update for the product of the current order goes to the payment callback; other updates go to
 * the purchase state listener.
 *
 */

public class PurchaseUpdateHandler {

	private static final Class[] SEND_INTENT_PARAMS = new Class[]{
		IntentSender.class,
		Intent.class,
		int.class,
		int.class,
		int.class
	};

	private Listeners.CacheListener purchaseState;
	private Listeners.PaymentCallback callback;
	private ProductDetails order;
	private String orderId;
	/** the data passed to the listeners */
	private Object data;


	public void onPurchaseState(BillingConstants.PurchaseState state, String productId, long orderId, String signature, String signedData) {

		// the update belongs to the current order
		if (callback != null && order.resolveProductId().equalsIgnoreCase(productId)) {
			order.setDetail(signedData);
			// Other states for the current order only update its detail. The callback is not
			// called for them.
			if (state == BillingConstants.PurchaseState.PURCHASED) {
				callback.onPurchase(signature, order, true, data);
			}
		}
		// any other update goes to the purchase state listener
		else if (purchaseState != null) {
			// The product id goes through the SKU mapper when one is set; otherwise
			// it is passed unchanged.
			purchaseState.onPurchaseResult( ((BillingProvider.getSkuMapper() == null) ? productId : (BillingProvider.getSkuMapper().toLocalSku(productId))), signature, data, signedData, null, null);
		}
	}

	/**
	 * Reports the current order as not purchased.
	 */
	public void finish() {
		if (callback != null) {
			callback.onPurchase(orderId, order, false, data);
		}
	}
}
