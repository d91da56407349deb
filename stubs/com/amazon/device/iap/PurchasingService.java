// Stand-in for the Amazon in-app purchasing SDK (a billing service, not rebuilt).
// There is no store here: no product is offered and a purchase is not supported. The user and what the user
// owns are unknown (null, empty) unless a test's own call sets userId and receipts. Answers reach the registered listener later, through the main looper, as the store's do.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class PurchasingService {
    private static PurchasingListener listener;
    /** The signed-in store user, or null. */
    public static String userId = null;
    /** What the user owns. */
    public static final java.util.List<Receipt> receipts = new ArrayList<>();

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    private static RequestId answer(final java.util.function.Function<RequestId, Runnable> reply) {
        final RequestId id = new RequestId();
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(reply.apply(id));
        return id;
    }

    public static RequestId getUserData() {
        return answer(id -> () -> listener.onUserDataResponse(userId == null
                ? new UserDataResponse(id, UserDataResponse.RequestStatus.FAILED, null)
                : new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, new UserData(userId))));
    }

    /**
     * Ignores skus, which the store looks up; every answer is an empty map.
     */
    public static RequestId getProductData(Set<String> skus) {
        return answer(id -> () -> listener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, new HashMap<String, Product>())));
    }

    public static RequestId purchase(String sku) {
        return answer(id -> () -> listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.NOT_SUPPORTED, null, null)));
    }

    /**
     * Ignores reset, which in the store asks for all receipts rather than only new ones; answers
     * always come in one page.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        return answer(id -> () -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                userId == null ? null : new UserData(userId), new ArrayList<Receipt>(receipts), false)));
    }

    /**
     * Empty, whereas the store records the fulfillment.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}
