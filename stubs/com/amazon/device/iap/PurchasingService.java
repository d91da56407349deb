// Stand-in for the Amazon in-app purchasing SDK (a billing service, not rebuilt).
// There is no store here: the user is unknown, no product is offered, a purchase is not supported and
// nothing was bought. Answers go to the registered listener on a thread of their own, as the store's would.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class PurchasingService {
    private static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    private static RequestId answer(final java.util.function.Function<RequestId, Runnable> reply) {
        final RequestId id = new RequestId();
        if (listener != null)
            new Thread(reply.apply(id)).start();
        return id;
    }

    public static RequestId getUserData() {
        return answer(id -> () -> listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.FAILED, null)));
    }

    public static RequestId getProductData(Set<String> skus) {
        return answer(id -> () -> listener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, new HashMap<String, Product>())));
    }

    public static RequestId purchase(String sku) {
        return answer(id -> () -> listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.NOT_SUPPORTED, null, null)));
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        return answer(id -> () -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, null, new ArrayList<Receipt>(), false)));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}
