/*
 * Checks purchases from the app's screens down to the store services: the subscribe screen and
 * settings, the encrypted purchase cache and its calendar periods, price parsing, SKU mapping, and
 * sending and restoring purchases through the backend. It also covers three billing providers.
 * Store services are bound through Robolectric's shadow application, which hands back the test's
 * SigningStore or RecordingMarket for the bind intent, so every request the library makes lands in
 * their calls or requests lists. Tests that change static library state, such as the SKU mapper or
 * the PurchasingService fields, restore it in finally.
 */
package com.prirador.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.IMarketBillingService;
import com.obnomex.p4pnext.AppConfig;
import com.obnomex.p4pnext.AppSession;
import com.obnomex.p4pnext.ConfigResult;
import com.obnomex.p4pnext.billing.AppComponent;
import com.obnomex.p4pnext.billing.Product;
import com.obnomex.p4pnext.billing.ProductDetails;
import com.obnomex.p4pnext.billing.PurchaseCache;
import com.obnomex.p4pnext.callback.Listeners;
import com.obnomex.p4pnext.config.BillingConstants;
import com.obnomex.p4pnext.paylib.BillingProvider;
import com.obnomex.p4pnext.paylib.SkuMapper;
import com.obnomex.p4pnext.paylib.google.GoogleBillingService;
import com.obnomex.p4pnext.paylib.google.PurchaseDatabase;
import com.obnomex.p4pnext.util.Currency;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends AppTest {

    /** Records what a billing provider reports. */
    static class Recorder implements Listeners.PaymentCallback, Listeners.CacheListener {
        /**
         * Vector's synchronized methods let callbacks add lines while the test's waits read the
         * list.
         */
        final List<String> calls = new Vector<>();

        public void onPurchase(String payload, ProductDetails product, boolean started, Object data) {
            // One line per call, for example purchase false GPA.42 tok-42 extra: started, then the
            // product's detail and extra (the order id and token in the Google test), then the
            // data passed to purchase.
            calls.add("purchase " + started + " " + product.getDetail() + " " + product.getExtra() + " " + data);
        }

        public void onPurchaseResult(String id, String purchaseId, Object ctx, String transactionId, String token, String original) {
            calls.add("restored " + id + " " + transactionId);
        }

        public void onSubscriptionResult(String id, String purchaseId, Object ctx, String transactionId, Date from, Date to, String token, String original) {
            calls.add("subscription " + id + " " + transactionId);
        }

        public void onStatus(boolean success, int code) {
            calls.add("status " + success + " " + code);
        }

        public void onCompleted() {
            calls.add("completed");
        }
    }

    private static Date day(String d) throws Exception {
        // Parsed in the default time zone, so every date in these tests is a local time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(d);
    }

    @Test
    public void aBuyLinkEndsCancelledAtTheStoreAndTheStoresAnswerRegistersThePurchase() {
        MainActivity activity = startApp();
        GeApp app = GeApp.getInstance();
        // The product list arrives asynchronously after start, so the buy link waits until the
        // yearly product is known.
        waitFor("store products", () -> app.findProduct("prirador.account.year") != null);
        activity.showSubscribeScreen();
        WebView page = screen(activity, "subscribe").getView().findViewById(R.id.subscribePopupWebView);
        // The buy link for the yearly product ends without a purchase: loading is unblocked and
        // the cache stays empty.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "buy://prirador.account.year");
        assertFalse(activity.isUrlLoadingBlocked());
        assertTrue(app.getPurchaseStore().getAll().isEmpty());

        // The store's answer is then given by hand: detail holds the order id, extra holds the
        // token, and the payload is the store id with a -1 suffix.
        ProductDetails bought = app.findProduct("prirador.account.year");
        bought.setDetail("GPA.0001");
        bought.setExtra("token-1");
        activity.onPurchase("prirador.account.year.v1-1", bought, true, app.findPurchase("prirador.account.year"));
        screen(activity, "thankyou");
        // The purchase lands as one active subscription. Its acknowledgement comes later, so that
        // check waits, and the backend account then has an end of subscription.
        List<PurchaseCache.SubscriptionEntry> subs = app.getPurchaseStore().getActiveSubscriptions();
        assertEquals(1, subs.size());
        assertEquals("GPA.0001", subs.get(0).getTransactionId());
        waitFor("acknowledged", () -> subs.get(0).isAcknowledged());
        assertNotNull(AccountApi.getAccountDetails(app.getCurrentSession().id).user.endOfSubscription);
    }

    @Test
    public void settingsSubscribeAsksTheStoreForTheYearlyOffer() {
        // No key: this store owns nothing, so getPurchases never reaches sign.
        SigningStore store = new SigningStore(null);
        // The store's bind intent, limited to the store package, resolves to this SigningStore, so
        // the app's billing talks to it.
        shadowOf(GeApp.getInstance()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingConstants.BIND_ACTION).setPackage(BillingConstants.STORE_PACKAGE),
                new ComponentName(BillingConstants.STORE_PACKAGE, "Billing"), store);
        MainActivity activity = startApp();
        waitFor("store products", () -> GeApp.getInstance().findProduct("prirador.account.year") != null);
        tapInSettings(activity, R.id.settSubscribeShowBtn);
        view(screen(activity, "settings"), R.id.settSubscribeBtn).performClick();
        // Settings asks for the yearly product under its suffixed store id and as a subscription.
        waitFor("buy request", () -> store.calls.contains("buy prirador.account.year.v1 subs"));
    }

    @Test
    public void thePurchaseCacheIsEncryptedAndLoadsBackIdentical() throws Exception {
        // subscriptionPeriod counts days: 30 for the month and 1 for a single issue, as
        // getPeriodDays later shows.
        AppComponent main = new AppComponent(4711, "Main");
        Product month = Product.fromJson(new JSONObject("{productId:'m', available:1, subscriptionPeriod:30}"), main);
        Product issue = Product.fromJson(new JSONObject("{productId:'i', available:1, subscriptionPeriod:1}"), main);
        main.setProducts(Arrays.asList(month, issue));
        String path = new File(GeApp.getInstance().getFilesDir(), "purchases").getPath();
        // The cache key derives from a user string; the same string opens the file again later,
        // and another string does not.
        PurchaseCache cache = new PurchaseCache(path, AppConfig.instance.deriveKeyB("user"));
        cache.ensureLoaded();
        // addPurchaseAt records a single purchase; addSubscription returns true when the
        // subscription is stored.
        cache.addPurchaseAt(main, issue, day("2026-12-01 09:30"), "issue-1", "GPA.2", null, "i");
        assertTrue(cache.addSubscription(main, month, day("2026-12-01 00:00"), day("2027-01-01 00:00"), "GPA.1", "tok", "m.v1"));

        // A second cache on the same path reads the file back from disk, so the check covers what
        // was actually written.
        PurchaseCache back = new PurchaseCache(path, AppConfig.instance.deriveKeyB("user"));
        back.ensureLoaded();
        assertTrue(back.containsProduct("i"));
        // getAll lists only the subscription; the single issue is found through containsProduct
        // instead.
        Vector<PurchaseCache.Entry> open = back.getAll();
        assertEquals(1, open.size());
        PurchaseCache.SubscriptionEntry s = (PurchaseCache.SubscriptionEntry) open.get(0);
        assertEquals(Arrays.asList("m", "GPA.1", "tok", "m.v1", day("2027-01-01 00:00"), 30),
                Arrays.asList(s.getProductId(), s.getTransactionId(), s.getGpToken(), s.getOriginalProductId(), s.getEndDate(), s.getPeriodDays()));

        // A cache built with another user's key cannot read the entries: even the month
        // subscription is not found.
        PurchaseCache other = new PurchaseCache(path, AppConfig.instance.deriveKeyB("someone else"));
        other.ensureLoaded();
        assertFalse(other.containsProduct("m"));
    }

    @Test
    public void periodsFollowTheCalendar() throws Exception {
        AppComponent main = new AppComponent(4711, "Main");
        Product month = Product.fromJson(new JSONObject("{productId:'m', available:1, subscriptionPeriod:30}"), main);
        Product year = Product.fromJson(new JSONObject("{productId:'y', available:1, subscriptionPeriod:365}"), main);
        Product days = Product.fromJson(new JSONObject("{productId:'d', available:1, subscriptionPeriod:45}"), main);
        Product single = Product.fromJson(new JSONObject("{productId:'s', available:1, subscriptionPeriod:1}"), main);

        // A month bought 2026-01-31 10:15 starts at that day's midnight and ends 2026-02-28, 28
        // days, because February is shorter. A year from leap day 2024-02-29 ends 2025-02-28. A
        // 45-day period stays 45 days, and a single issue lasts 1 day.
        PurchaseCache.Period p = PurchaseCache.buildPeriod(month, day("2026-01-31 10:15"), main);
        assertEquals(Arrays.asList(day("2026-01-31 00:00"), day("2026-02-28 00:00"), 28), Arrays.asList(p.start, p.end, p.days));
        assertEquals(day("2025-02-28 00:00"), PurchaseCache.buildPeriod(year, day("2024-02-29 08:00"), main).end);
        assertEquals(45, PurchaseCache.buildPeriod(days, day("2026-03-01 00:00"), main).days);
        assertEquals(1, PurchaseCache.buildPeriod(single, day("2026-03-01 00:00"), main).days);

        // Month periods from 2026-01-10 to 2026-03-15 give three, and the first one starts
        // 2026-03-10, so the list begins with the latest period. A single issue has no periods and
        // gives null.
        List<PurchaseCache.Period> periods = PurchaseCache.buildPeriods(month, day("2026-01-10 12:00"), day("2026-03-15 12:00"), main);
        assertEquals(3, periods.size());
        assertEquals(day("2026-03-10 00:00"), periods.get(0).start);
        assertNull(PurchaseCache.buildPeriods(single, day("2026-01-10 12:00"), day("2026-03-15 12:00"), main));
    }

    @Test
    public void storePricesParseToAmountAndCurrency() {
        // The comma is the decimal separator: 1,99 € gives 1.99 with code EUR, and 25 kr maps to
        // DKK. Text without a number, or null, gives null.
        Currency.CurrencyAmount euro = Currency.parseAmount("1,99 €");
        assertEquals(1.99, euro.amount, 1e-9);
        assertEquals("EUR", euro.code);
        assertEquals("DKK", Currency.parseAmount("25 kr").code);
        assertNull(Currency.parseAmount("free €"));
        assertNull(Currency.parseAmount(null));
    }

    @Test
    public void storeAndLocalIdsMapThroughTheSkuMapper() {
        // The mapper is static: local ids gain .v1 for the store and lose it on the way back. It
        // is reset to null in finally so other tests see no mapping.
        ProductDetails.setSkuMapper(new SkuMapper() {
            public String toStoreSku(String local) { return local + ".v1"; }
            public String toLocalSku(String store) { return store.replace(".v1", ""); }
        });
        try {
            // The local yearly id shows as prirador.account.year.v1 to the store, and that store
            // id resolves back to the local one.
            assertEquals("prirador.account.year.v1", new ProductDetails("prirador.account.year", ProductDetails.ProductType.SUBSCRIPTION, true).getStoreId());
            assertEquals("prirador.account.year", new ProductDetails("prirador.account.year.v1", ProductDetails.ProductType.SUBSCRIPTION, false).resolveProductId());
        } finally {
            ProductDetails.setSkuMapper(null);
        }
    }

    @Test
    public void theServerAcknowledgesAReceiptOnceAndPaymentsAreRestored() throws Exception {
        startApp();
        GeApp app = GeApp.getInstance();
        ConfigResult session = app.getSession();
        PurchaseCache store = app.getPurchaseStore();
        AppComponent main = session.getRepository().getMainComponent();
        Product month = main.findProduct("prirador.account.month");
        // A month period built from the session's current date, so the subscription covers now.
        PurchaseCache.Period p = PurchaseCache.buildPeriod(month, session.getCurrentDate(), main);
        store.addSubscription(main, month, p.start, p.end, "GPA.7", "tok", "prirador.account.month.v1");
        // The backend accepts the pending subscription, and the cache is emptied.
        app.sendPendingPurchases(false);
        assertTrue(store.getAll().isEmpty());

        String appId = AppSession.getInstance().getAppId();
        // Under another app id the same receipt is not accepted and stays pending as an active
        // subscription.
        AppSession.getInstance().setAppId("APP-ELSEWHERE");
        store.addSubscription(main, month, p.start, p.end, "GPA.7", "tok", "prirador.account.month.v1");
        app.sendPendingPurchases(false);
        assertEquals(1, store.getActiveSubscriptions().size());

        AppSession.getInstance().setAppId(appId);
        // With the app id restored, the local subscriptions are dropped, so the one found next can
        // only come from the server.
        store.clearSubscriptions();
        assertTrue(app.processPurchases(session, store));
        List<PurchaseCache.SubscriptionEntry> restored = store.getActiveSubscriptions();
        assertEquals(1, restored.size());
        assertEquals(AppConfig.instance.apiUrlBackup + "prirador.account.month", restored.get(0).getTransactionId());
    }

    /** A store of the test's own, holding the test's key: it signs what it sells. */
    static class SigningStore extends IInAppBillingService.Stub {
        final PrivateKey key;
        final List<String> calls = new Vector<>();
        /**
         * Purchase JSON strings that getPurchases returns, filtered by type.
         */
        final ArrayList<String> owned = new ArrayList<>();

        SigningStore(PrivateKey key) {
            this.key = key;
        }

        String sign(String data) throws Exception {
            // SHA1withRSA over the string's bytes in the default charset, Base64 encoded, for the
            // provider to check against the public key given to initialize.
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(key);
            s.update(data.getBytes());
            return Base64.getEncoder().encodeToString(s.sign());
        }

        public int isBillingSupported(int v, String pkg, String type) {
            // 0 is the billing API's OK response code, answered for every version and type.
            return 0;
        }

        public Bundle getSkuDetails(int v, String pkg, String type, Bundle skus) {
            // Records, for example, subs [prirador.account.month.v1]; every id asked for then gets
            // details priced 4,99 €.
            calls.add(type + " " + skus.getStringArrayList("ITEM_ID_LIST"));
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus.getStringArrayList("ITEM_ID_LIST"))
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"4,99 €\",\"title\":\"t\",\"description\":\"d\"}");
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        /**
         * The buy intent is an empty PendingIntent; the tests answer the purchase themselves
         * through onActivityResult.
         */
        public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) {
            calls.add("buy " + sku + " " + type);
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(GeApp.getInstance(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        public Bundle getPurchases(int v, String pkg, String type, String token) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            ArrayList<String> data = new ArrayList<>(), sigs = new ArrayList<>(), ids = new ArrayList<>();
            for (String json : owned) {
                // Only purchases whose JSON holds the quoted type, such as "inapp" or "subs", are
                // returned. Each one's data, signature and product id take the same position in
                // the three lists.
                if (json.contains("\"" + type + "\"")) {
                    try {
                        data.add(json);
                        sigs.add(sign(json));
                        ids.add(new JSONObject(json).getString("productId"));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
            return b;
        }

        public int consumePurchase(int v, String pkg, String token) {
            // Records the token, for example consume tok-42, which the Google test waits for.
            calls.add("consume " + token);
            return 0;
        }
    }

    @Test
    public void googlePlayQueriesWithSuffixesBuysVerifiesConsumesAndRestores() throws Exception {
        GeApp app = GeApp.getInstance();
        // A fresh 2048-bit RSA pair: the store signs with the private key, and the provider gets
        // the public key through initialize, X.509 encoded and then Base64.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair keys = gen.generateKeyPair();
        SigningStore store = new SigningStore(keys.getPrivate());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingConstants.BIND_ACTION).setPackage(BillingConstants.STORE_PACKAGE),
                new ComponentName(BillingConstants.STORE_PACKAGE, "Billing"), store);
        BillingProvider.initialize(app, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), false);
        BillingProvider billing = BillingProvider.getInstance();
        // One idle lets the shadow deliver the service connection that initialize asked for.
        shadowOf(Looper.getMainLooper()).idle();
        // The SKU config appends .v1 to the month id only.
        assertTrue(BillingProvider.applySkuConfig("{\"prirador.account.month\":\".v1\"}"));

        List<List<ProductDetails>> loaded = new Vector<>();
        // The store is then asked per type: the issue as inapp under its own id and the month as
        // subs under its .v1 id. Both results come back in one list.
        billing.requestProducts(loaded::add, Arrays.asList("prirador.account.month", "prirador.account.issue"), null);
        waitFor("details", () -> loaded.size() == 1);
        assertTrue(store.calls.contains("inapp [prirador.account.issue]"));
        assertTrue(store.calls.contains("subs [prirador.account.month.v1]"));
        // The second detail carries the month's id without the suffix.
        assertEquals("prirador.account.month", loaded.get(0).get(1).getStoreId());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder rec = new Recorder();
        ProductDetails issue = new ProductDetails("prirador.account.issue", ProductDetails.ProductType.CONSUMABLE, false);
        // purchase returns the developer payload it sends, and the test puts it into the purchase
        // JSON.
        String pid = billing.purchase(activity, rec, issue, "extra");
        // The buy intent is launched with this request code, and the answer below is handed back
        // under the same code.
        assertEquals(724840119, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        String data = "{\"orderId\":\"GPA.42\",\"productId\":\"prirador.account.issue\",\"purchaseToken\":\"tok-42\","
                + "\"purchaseState\":0,\"purchaseTime\":1765800000000,\"developerPayload\":\"" + pid + "\",\"type\":\"inapp\"}";
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", store.sign(data.replace("GPA.42", "GPA.43")));
        assertTrue(billing.onActivityResult(724840119, Activity.RESULT_OK, result));
        assertEquals("purchase false GPA.42 tok-42 extra", rec.calls.get(0));

        pid = billing.purchase(activity, rec, issue, "extra");
        // The second purchase has a new payload. The regex replaces the old one, the product id
        // followed by - and digits, with it, and this time the signature matches.
        data = data.replaceAll("prirador\\.account\\.issue-\\d+", pid);
        result.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", store.sign(data));
        billing.onActivityResult(724840119, Activity.RESULT_OK, result);
        assertEquals("purchase true GPA.42 tok-42 extra", rec.calls.get(1));
        // A verified consumable is then consumed at the store by its token.
        waitFor("consumed", () -> store.calls.contains("consume tok-42"));

        // The store now owns the issue and a month subscription under its .v1 id with a third
        // order id.
        store.owned.add(data);
        store.owned.add(data.replace("prirador.account.issue", "prirador.account.month.v1").replace("\"inapp\"", "\"subs\"").replace("GPA.42", "GPA.44"));
        billing.restorePurchases(rec, null);
        // Restore reports code 2 twice, once with false and once with true; the subscription comes
        // back under the unsuffixed id.
        waitFor("restored", () -> rec.calls.contains("status false 2"));
        assertTrue(rec.calls.contains("restored prirador.account.issue GPA.42"));
        assertTrue(rec.calls.contains("subscription prirador.account.month GPA.44"));
        assertTrue(rec.calls.contains("status true 2"));
    }

    @Test
    public void amazonOffersNothingDeclinesAndRestoresWhatTheUserOwns() throws Exception {
        // Initialized with true, getInstance gives the provider that reads PurchasingService. It
        // offers no products, so the request answers one empty list.
        BillingProvider.initialize(GeApp.getInstance(), true);
        BillingProvider amazon = BillingProvider.getInstance();
        List<List<ProductDetails>> loaded = new Vector<>();
        amazon.requestProducts(loaded::add, Arrays.asList("amz.month"), null);
        waitFor("products", () -> loaded.size() == 1 && loaded.get(0).isEmpty());

        Recorder rec = new Recorder();
        amazon.purchase(null, rec, new ProductDetails("amz.month", ProductDetails.ProductType.SUBSCRIPTION, false), "p");
        // The purchase is declined: the callback gets started false, no detail or extra, and the
        // payload p.
        waitFor("declined", () -> rec.calls.contains("purchase false null null p"));

        // Owned receipts are set on PurchasingService's static fields, and finally clears them.
        // Restore turns each into a transaction id of the form user/amz-user/receiptId/R1: the
        // entitled receipt as a purchase, the subscription receipt as a subscription.
        PurchasingService.userId = "amz-user";
        PurchasingService.receipts.add(new Receipt("R1", "amz.issue", ProductType.ENTITLED, day("2026-12-01 10:00"), null));
        PurchasingService.receipts.add(new Receipt("R2", "amz.month", ProductType.SUBSCRIPTION, day("2026-12-02 10:00"), null));
        try {
            amazon.restorePurchases(rec, "p");
            waitFor("restored", () -> rec.calls.contains("status true 2"));
            assertTrue(rec.calls.contains("restored amz.issue user/amz-user/receiptId/R1"));
            assertTrue(rec.calls.contains("subscription amz.month user/amz-user/receiptId/R2"));
        } finally {
            PurchasingService.userId = null;
            PurchasingService.receipts.clear();
        }
    }

    /** A Market of the test's own: it takes every request and numbers it. */
    static class RecordingMarket extends IMarketBillingService.Stub {
        final List<Bundle> requests = new Vector<>();

        public Bundle sendBillingRequest(Bundle request) {
            requests.add(request);
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            // The id is the running count, so the first request gets 1 and the second gets 2.
            b.putLong("REQUEST_ID", requests.size());
            return b;
        }
    }

    @Test
    public void theLegacyMarketServiceAsksConfirmsAndDropsUnsignedData() throws Exception {
        RecordingMarket market = new RecordingMarket();
        // The legacy bind intent on the store package resolves to this market.
        shadowOf(GeApp.getInstance()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), new ComponentName("com.android.vending", "Market"), market);
        GoogleBillingService service = Robolectric.buildService(GoogleBillingService.class).create().get();
        // Asking for purchase information sends one request with the notification id; the nonce
        // from that request goes into the signed answer below.
        service.handleIntent(new Intent("com.obnomex.action.GET_PURCHASE_INFORMATION").putExtra("notification_id", "n1"), 1);
        waitFor("request", () -> market.requests.size() == 1);
        Bundle ask = market.requests.get(0);
        assertEquals("GET_PURCHASE_INFORMATION", ask.getString("BILLING_REQUEST"));
        assertEquals(Arrays.asList("n1"), Arrays.asList(ask.getStringArray("NOTIFY_IDS")));

        // Three orders, the third without a notification id; its purchaseState 2 reads as
        // REFUNDED.
        String signed = "{\"nonce\":" + ask.getLong("NONCE") + ",\"orders\":["
                + "{\"notificationId\":\"n1\",\"orderId\":11,\"productId\":\"a\",\"purchaseState\":0},"
                + "{\"notificationId\":\"n2\",\"orderId\":12,\"productId\":\"b\",\"purchaseState\":1},"
                + "{\"orderId\":13,\"productId\":\"c\",\"purchaseState\":2}]}";
        // The signature does not match this data, so the service drops the message and sends no
        // confirmation request.
        service.handleIntent(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", signed).putExtra("inapp_signature", "bm90IHNpZ25lZA=="), 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, market.requests.size());

        // readOrders parses the same signed data directly; given it a second time it returns null,
        // so the data is accepted only once.
        List<PurchaseDatabase.PurchaseInfo> orders = PurchaseDatabase.readOrders(signed, "sig");
        assertEquals(3, orders.size());
        assertEquals(com.obnomex.p4pnext.paylib.google.BillingConstants.PurchaseState.REFUNDED, orders.get(2).state);
        assertEquals(12L, orders.get(1).orderId);
        assertNull(orders.get(2).notifyId);
        assertNull(PurchaseDatabase.readOrders(signed, "sig"));

        // Confirming both notification ids sends the market a second request.
        service.handleIntent(new Intent("com.obnomex.action.CONFIRM_NOTIFICATION").putExtra("notification_id", new String[]{"n1", "n2"}), 3);
        waitFor("confirm", () -> market.requests.size() == 2);
        assertEquals("CONFIRM_NOTIFICATIONS", market.requests.get(1).getString("BILLING_REQUEST"));
    }
}
