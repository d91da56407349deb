/*
 * Receives responses from PurchasingService and forwards them to the AmazonBillingProvider it was
 * built with. A user-data response sets the account uid. Product data becomes ProductDetails with
 * SKUs mapped to local names and goes to the callback last set by setCallback. A purchase response
 * is handled on a new thread and ends in notifyPurchaseResult. Purchase-update receipts are routed
 * by product type to entitlement, consumable-fulfillment or subscription handling; further pages
 * are requested while more remain, and completion is reported after the last page.
 */
package com.obnomex.p4pnext.paylib.amazon;

import android.annotation.SuppressLint;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.obnomex.p4pnext.billing.ProductDetails;
import com.obnomex.p4pnext.callback.Listeners;
import com.obnomex.p4pnext.paylib.BillingProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AmazonPurchaseObserver implements PurchasingListener {
    private AmazonBillingProvider provider;
    private Listeners.ProductsListener callback;
    /**
     * A single Calendar in the default time zone, reused by every truncateToDay call, so midnight
     * is computed in that zone.
     */
    private static Calendar calendar = Calendar.getInstance();

    public AmazonPurchaseObserver(AmazonBillingProvider provider) {
        this.provider = provider;
    }

    @Override
    @SuppressLint("LongLogTag")
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        // Any status other than SUCCESSFUL stores null, which lets getAccountUid request user data
        // again after its 2000 ms wait.
        String uid = userDataResponse.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL
                ? userDataResponse.getUserData().getUserId() : null;

        provider.setAccountUid(uid);
    }


    @SuppressLint("LongLogTag")
    private List<ProductDetails> toProductList(Map<String, Product> products) {
        List<ProductDetails> ret = new ArrayList<ProductDetails>();
        if(products != null) {
            for(String key : products.keySet()) {
                Product amazonProduct = products.get(key);
                // Store SKUs are converted to local names when a mapper is set, so listeners see
                // the same SKUs that requestProducts was given.
                String sku = BillingProvider.getSkuMapper() == null ? amazonProduct.getSku() : BillingProvider.getSkuMapper().toLocalSku(amazonProduct.getSku());
                // Matches by enum constant name, so ProductDetails.ProductType needs constants with the
                // Amazon names or valueOf throws IllegalArgumentException.
                ProductDetails p = new ProductDetails(sku, ProductDetails.ProductType.valueOf(amazonProduct.getProductType().name()), false);
                // The product description is stored as the token, and the store's price string is
                // used as the formatted price.
                p.setToken(amazonProduct.getDescription());
                p.setFormattedPrice(amazonProduct.getPrice());
                ret.add(p);
            }
        }
        return ret;
    }

    @Override
    @SuppressLint("LongLogTag")
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
        // FAILED gives null and NOT_SUPPORTED gives an empty list, so a listener can tell the two
        // apart; a status not listed here produces no callback.
        switch(status) {
            case FAILED:
                callback.onProductsLoaded(null);
                break;
            case SUCCESSFUL:
                callback.onProductsLoaded(toProductList(productDataResponse.getProductData()));
                break;
            case NOT_SUPPORTED:
                callback.onProductsLoaded(toProductList(null));
                break;
        }
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        // Each response is handled on a fresh thread, so onPurchase and the posted event run off
        // the thread that delivered the response.
        new Thread(
                new Runnable() {
                    @Override
                    @SuppressLint("LongLogTag")
                    public void run() {
                        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
                        final Receipt receipt = purchaseResponse.getReceipt();
                        final RequestId requestId = purchaseResponse.getRequestId();

                        switch(status) {
                            case SUCCESSFUL:
                                // For example, user id "u1" and receipt id "r9" give the detail
                                // "user/u1/receiptId/r9".
                                String detail = String.format("user/%1$s/receiptId/%2$s", purchaseResponse.getUserData().getUserId(), purchaseResponse.getReceipt().getReceiptId());
                                // The receipt is fulfilled before the provider is notified, and
                                // this happens for every successful purchase, whatever its product
                                // type.
                                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                                provider.notifyPurchaseResult(detail, requestId, true);
                                break;
                            case ALREADY_PURCHASED:
                                // On ALREADY_PURCHASED the receipt can be null, so fulfillment is
                                // attempted only when one is present.
                                if(receipt != null) {
                                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                                }
                                provider.notifyPurchaseResult(null, requestId, false);
                                break;
                            case FAILED:
                                // notifyPurchaseFailed must run first, because it reads the
                                // pending entry that notifyPurchaseResult removes.
                                provider.notifyPurchaseFailed(requestId);
                                provider.notifyPurchaseResult(null, requestId, false);
                                break;

                            case INVALID_SKU:
                                provider.notifyPurchaseResult(null, requestId, false);
                                break;

                            case NOT_SUPPORTED:
                                provider.notifyPurchaseResult(null, requestId, false);
                                break;
                        }
                    }
                }

        ).start();
    }

    @Override
    @SuppressLint("LongLogTag")
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        final PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();
        switch(status) {
            case SUCCESSFUL:
                RequestId requestId = purchaseUpdatesResponse.getRequestId();
                List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
                String sku;
                for(Receipt receipt : receipts) {
                    // The SKU is mapped to a local name for listeners, but fulfillConsumable
                    // receives the receipt and compares its raw store SKU.
                    sku = BillingProvider.getSkuMapper() == null ? receipt.getSku() : BillingProvider.getSkuMapper().toLocalSku(receipt.getSku());
                    String detail = String.format("user/%1$s/receiptId/%2$s", purchaseUpdatesResponse.getUserData().getUserId(), receipt.getReceiptId());
                    switch(receipt.getProductType()) {
                        case ENTITLED:
                            provider.notifyEntitlement(sku, detail, requestId, true);
                            break;

                        // Consumables are not reported to the restore listener; they are fulfilled
                        // only when they match the product of the last failed purchase.
                        case CONSUMABLE:
                            provider.fulfillConsumable(receipt);
                            break;

                        case SUBSCRIPTION:
                            // The start date is truncated to midnight. A null cancel date, for a
                            // subscription still running, stays null rather than being truncated.
                            Date start = truncateToDay(receipt.getPurchaseDate());
                            Date end = receipt.getCancelDate();
                            provider.notifySubscription(sku, detail, requestId, start, end == null ? null : truncateToDay(end));
                            break;
                        default:
                            break;
                    }
                }

                // Each further page is requested with false, so it continues from the previous
                // page instead of starting over. Only the final page triggers
                // notifyRestoreComplete.
                if(purchaseUpdatesResponse.hasMore()) {
                    Log.v("PayLib.AmazonPurchaseObserver", "Initiating Another Purchase Updates");
                    PurchasingService.getPurchaseUpdates(false);
                } else {
                    provider.notifyRestoreComplete(true, purchaseUpdatesResponse.getRequestId());
                }
                break;
            case FAILED:
                // A failed request first ends the restore through onCompleted and removes the
                // entry, so the status call that follows reports false with a count of 0.
                provider.notifyEntitlement(null, null, purchaseUpdatesResponse.getRequestId(), false);
                provider.notifyRestoreComplete(false, purchaseUpdatesResponse.getRequestId());
                break;
        }
    }

    public void setCallback(Listeners.ProductsListener cb) {
        callback = cb;

    }

    /**
     * Sets the time fields to zero in the default zone, so 14:35:10.250 on a day becomes
     * 00:00:00.000 on that same day.
     */
    public static Date truncateToDay(Date dateInput) {
        calendar.setTime(dateInput);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
