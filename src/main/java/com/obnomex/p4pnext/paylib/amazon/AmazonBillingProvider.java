/*
 * Connects Amazon's PurchasingService to BillingProvider. The constructor registers an
 * AmazonPurchaseObserver and requests user data, and the observer later calls back into this class
 * with each response. Purchases and restores are keyed by the request id string the service
 * returns: pendingPurchases holds the product and payload for each request, while
 * purchaseCallbacks and restoreListener hold whom to notify. A failed purchase starts a
 * purchase-updates request so that a matching consumable receipt can be fulfilled through
 * pendingProduct.
 */
package com.obnomex.p4pnext.paylib.amazon;

import android.app.Activity;
import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.obnomex.events.EventPoster;
import com.obnomex.p4pnext.billing.ProductDetails;
import com.obnomex.p4pnext.callback.Listeners;
import com.obnomex.p4pnext.paylib.BillingProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AmazonBillingProvider extends BillingProvider {

    /**
     * Static, so entries outlive a provider and a re-initialized provider still sees them. Entries
     * are removed after a purchase result, after a failed entitlement and at restore completion.
     */
    private static Map<String, PendingPurchase> pendingPurchases = new HashMap<String, PendingPurchase>();
    private Listeners.CacheListener restoreListener;

    public class PendingPurchase {
        public PendingPurchase(ProductDetails product, Object payload) {
            super();
            this.product = product;
            this.payload = payload;
        }

        public ProductDetails product;
        public Object payload;
        /**
         * Counts the entitlements and subscriptions forwarded during one restore;
         * notifyRestoreComplete passes this count to onStatus.
         */
        public int count = 0;
    }

    private String accountUid = null;
    private Map<String, Listeners.PaymentCallback> purchaseCallbacks = new HashMap<String, Listeners.PaymentCallback>();

    /**
     * Time in milliseconds of the last getUserData call; getAccountUid uses it to throttle repeat
     * requests.
     */
    protected long lastUserDataRequest = 0;
    /**
     * Product of the most recent failed purchase. It is cleared once a consumable receipt with the
     * same store SKU is fulfilled.
     */
    private ProductDetails pendingProduct = null;

    private AmazonPurchaseObserver observer;

    public AmazonBillingProvider(Context ctx, boolean sandbox) {
        super(ctx);
        observer = new AmazonPurchaseObserver(this);
        // The observer is registered before getUserData is called, so the user-data response has a
        // listener to arrive at.
        PurchasingService.registerListener(ctx, observer);
        lastUserDataRequest = System.currentTimeMillis();
        PurchasingService.getUserData();
    }

    // ============= ACCOUNT UID / SESSION

    @Override
    public synchronized String getAccountUid() {
        // While no uid is known, a new request is sent only if more than 2000 ms have passed. For
        // example, a call 2500 ms after the last request sends one and still returns null now; the
        // uid arrives later through setAccountUid.
        if(accountUid == null && (System.currentTimeMillis() - lastUserDataRequest > 2000)) {
            lastUserDataRequest = System.currentTimeMillis();
            PurchasingService.getUserData();
        }
        return accountUid == null ? null : accountUid;
    }

    public synchronized void setAccountUid(String account) {
        accountUid = account;
    }

    // ================ PRODUCTS
    @Override
    public void requestProducts(Listeners.ProductsListener cb, List<String> skuList, String type) {
        // Builds a new list of store SKUs and leaves the caller's list unchanged. A null skuList
        // throws here, or at the HashSet below when there is no mapper.
        if(getSkuMapper() != null) {
            List<String> skuAmazon = new ArrayList<String>(skuList.size());
            for (int i = 0; i < skuList.size(); i++) {
                skuAmazon.add(getSkuMapper().toStoreSku(skuList.get(i)));
            }
            skuList = skuAmazon;
        }

        // The observer holds one callback, so a second requestProducts before the first response
        // arrives replaces the listener that receives it.
        observer.setCallback(cb);
        // An empty list is answered at once with an empty result, and no store call is made.
        if (skuList != null && skuList.size() == 0) {
            cb.onProductsLoaded(new ArrayList<ProductDetails>());
        } else {
            PurchasingService.getProductData(new HashSet<String>(skuList));
        }
    }

    // ================= PURCHASE

    public String startPurchase(Listeners.PaymentCallback cb, ProductDetails product, Object payload) {
        // The returned request id string is the key for both maps and is also returned to the
        // caller; the observer's response carries the same id.
        RequestId requestId = PurchasingService.purchase(product.resolveProductId());
        pendingPurchases.put(requestId.toString(), new PendingPurchase(product, payload));
        purchaseCallbacks.put(requestId.toString(), cb);
        return requestId.toString();
    }

    @Override
    public String purchase(Activity activity, Listeners.PaymentCallback cb, ProductDetails product, Object payload) {
        return startPurchase(cb, product, payload);
    }

    // ========================= RESTORE

    @Override
    public void dispose() {

    }

    @Override
    public boolean restorePurchases(Listeners.CacheListener cb, Object payload) {
        // Passing true requests the full receipt history. The pending entry has no product and
        // only carries the payload. restoreListener is replaced by cb even when cb is null.
        RequestId requestId = PurchasingService.getPurchaseUpdates(true);
        pendingPurchases.put(requestId.toString(), new PendingPurchase(null, payload));
        restoreListener = cb;
        return true;
    }

    // ============== CALLBACK METHODS

    public void notifyPurchaseResult(String detail, RequestId requestId, boolean result) {
        // The callback runs and the event is posted before both entries are removed, so code that
        // runs before the removal still finds them.
        Listeners.PaymentCallback cb = purchaseCallbacks.get(requestId.toString());
        PendingPurchase pp = pendingPurchases.get(requestId.toString());
        pp.product.setDetail(detail);
        cb.onPurchase(requestId.toString(), pp.product, result, pp.payload);
        EventPoster.post(result ? "evPayLibPurchaseSuccess" : "evPayLibPurchaseFailed", pp.payload);
        pendingPurchases.remove(requestId.toString());
        purchaseCallbacks.remove(requestId.toString());
    }

    /**
     * A true result counts the receipt and forwards it. A false result, which the observer sends
     * when an updates request fails, calls onCompleted and removes the entry; the following
     * notifyRestoreComplete then finds nothing and reports a count of 0.
     */
    public void notifyEntitlement(String sku, String detail,  RequestId requestId, boolean result) {
        PendingPurchase pp = pendingPurchases.get(requestId.toString());
        if(pp != null && restoreListener != null) {
            if(result) {
                pp.count++;

                restoreListener.onPurchaseResult(sku, requestId.toString(), pp.payload, detail, null,null);
            } else {
                restoreListener.onCompleted();
                pendingPurchases.remove(requestId.toString());
            }
        }
    }

    public void notifySubscription(String sku, String detail, RequestId requestId, Date from, Date to) {
        PendingPurchase pp = pendingPurchases.get(requestId.toString());
        if(pp != null && restoreListener != null) {
            pp.count++;
            restoreListener.onSubscriptionResult(sku, requestId.toString(), pp.payload, detail, from, to, null, null);
        }
    }

    /**
     * Reports the number of forwarded receipts. For example, two entitlements plus one
     * subscription gives onStatus(success, 3). The entry is removed only when a restore listener
     * is set.
     */
    void notifyRestoreComplete(boolean success, RequestId requestId) {
        if(restoreListener != null) {
            PendingPurchase pp = pendingPurchases.remove(requestId.toString());
            restoreListener.onStatus(success, pp == null ? 0 : pp.count);
        }
    }

    /**
     * Compares the raw store SKU from the receipt with the product's resolved id. Clearing
     * pendingProduct afterwards means at most one receipt is fulfilled per failed purchase.
     */
    void fulfillConsumable(Receipt receipt) {
        if(pendingProduct != null && pendingProduct.resolveProductId().equals(receipt.getSku())) {
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            pendingProduct = null;
        }
    }

    /**
     * The observer calls this before notifyPurchaseResult, which removes the pending entry this
     * lookup needs. Calling restorePurchases with a null listener also clears restoreListener.
     */
    void notifyPurchaseFailed(RequestId requestId) {
        pendingProduct = pendingPurchases.get(requestId.toString()).product;
        // a matching consumable receipt from the following purchase updates gets fulfilled
        restorePurchases(null, pendingProduct);
    }

}
