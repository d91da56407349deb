/*
 * Application object that builds the library configuration from AppSettings, resolves service URLs
 * and keeps the account user. Most URL getters ask the session repository for a named parameter.
 * If anything in that lookup throws, they fall back to a compiled-in AppSettings value. The user
 * is cached in memory and mirrored as JSON in AppSession under key 1101, beside boolean flags
 * under 1102 and 1103. Repository products drive findPurchase and startPayment. Store details
 * passed in through setProductList feed findProduct.
 */
package com.prirador.account;

import android.app.Activity;
import android.util.Log;

import com.obnomex.p4pnext.AppConfig;
import com.obnomex.p4pnext.AppConfig.Environment;
import com.obnomex.p4pnext.AppSession;
import com.obnomex.p4pnext.P4PNextApp;
import com.obnomex.p4pnext.billing.Product;
import com.obnomex.p4pnext.billing.ProductDetails;
import com.obnomex.p4pnext.paylib.BillingProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.hockeyapp.android.c_2;

import org.json.JSONObject;

public class GeApp extends P4PNextApp {

    /**
     * Read once at class load, so showUpdateDialog always uses the value EnvironmentConfig held
     * then.
     */
    static final Environment environment = EnvironmentConfig.currentEnvironment;

    public static boolean loggingEnabled = true;

    @Override
    protected AppConfig createConfig() {
        // Must run first: every Credentials field below is read only after load() has filled it.
        AppSettings.load();
        return new AppConfig(
                AppSettings.Credentials.appId,
                getAppVersionSafe(),
                AppSettings.Credentials.clientId,
                AppSettings.Credentials.appKey,
                AppSettings.Credentials.publisherId,
                AppSettings.Credentials.publicationId,
                false,
                false,
                false,
                AppSettings.Credentials.pushSenderId,
                true
        );
    }

    private String getAppVersionSafe() {
        return AppSession.getAppVersion(this);
    }

    public String getUrlForEnvironment(Environment env) {
        // Any environment other than LIVE or PROD leaves the switch and gets defaultUrl. A null
        // env throws before any case is checked.
        switch (env) {
            case LIVE:
                return AppSettings.Credentials.liveUrl;
            case PROD:
                return AppSettings.Credentials.prodUrl;
        }
        return AppSettings.Credentials.defaultUrl;
    }

    public boolean usesSandbox() {
        return false;
    }

    /**
     * Registers the crash/update reporting for the current environment,
     * if an identifier is configured for it.
     */
    public void showUpdateDialog(Activity activity) {
        final String urlString = getUrlForEnvironment(environment);

        // With no identifier for the environment, nothing is registered and the activity continues
        // normally.
        if (urlString == null || urlString.length() == 0) return;

        // The callback answers a() with usesSandbox(), which is false here, answers b() with true,
        // and answers c() with the configured user agent.
        net.hockeyapp.android.b_2.a(
                activity,
                urlString,
                new c_2() {

                    @Override
                    public boolean a() {
                        return usesSandbox();
                    }

                    @Override
                    public boolean b() {
                        return true;
                    }

                    @Override
                    public String c() {
                        return AppConfig.instance.getUserAgent();
                    }
                }
        );
    }

    @Override
    public Product.ProductText createProductSource() {
        return new Product.ProductText(
                getText(R.string.product_singlepurchase),
                getText(R.string.product_probeabo_day),
                getText(R.string.product_probeabo_days),
                getText(R.string.product_abo_xdays),
                getText(R.string.product_abo_month),
                getText(R.string.product_abo_xmonths),
                getText(R.string.product_abo_year)
        );
    }

    public static GeApp getInstance() {
        return (GeApp) P4PNextApp.getInstance();
    }


    public String getHomeUrl() {
        String baseUrl;
        try{
            // A missing session, a failing repository or a failing log call all throw inside this
            // block, so every such case returns AppSettings.Credentials.homeUrl instead.
            baseUrl = getSession().getRepository().getParameter("homeURL");
            Log.i("P4PNextApp", baseUrl);
        }catch(Throwable th) {
            baseUrl = AppSettings.Credentials.homeUrl;
        }
        return baseUrl;
    }

    public boolean isLoginUrl(String url) {
        String loginURL = AppSettings.Credentials.loginUrl;
        // The compiled-in value stays in place unless the repository lookup succeeds.
        try{
            loginURL = getSession().getRepository().getParameter("loginURL");
        }catch(Throwable th) {
        }
        return url.startsWith("http://" + loginURL) || url.startsWith("https://" + loginURL);
    }

    public boolean isLoginUrlBackup(String url) {
        String loginURL = AppSettings.Credentials.loginBackupUrl;
        try{
            loginURL = getSession().getRepository().getParameter("loginBackupURL");
        }catch(Throwable th) {
        }
        return url.startsWith("http://" + loginURL) || url.startsWith("https://" + loginURL);
    }

    public boolean isOrderUrl(String url) {
        String orderAltURL = AppSettings.Credentials.orderAltUrl;

        try{
            // The alternate order address is tested first, and a match returns true without
            // reading "orderURL".
            orderAltURL = getSession().getRepository().getParameter("orderAltURL");
        }catch(Throwable th) {
        }
        boolean isAltURL = 	url.startsWith("http://" + orderAltURL) || url.startsWith("https://" + orderAltURL);
        if(isAltURL) {
            return true;
        }

        // If the "orderURL" lookup throws, the alternate value resolved above is reused, so the
        // second test repeats the first.
        String orderUrl = orderAltURL;
        try{
            orderUrl = getSession().getRepository().getParameter("orderURL");
        }catch(Throwable th) {
        }
        return url.startsWith("http://" + orderUrl) || url.startsWith("https://" + orderUrl);
    }

    public File getCacheFolder() {
        return getExternalCacheDir();
    }

    public String getBaseUrl() {
        String baseUrl;
        try{
            baseUrl = getSession().getRepository().getParameter("baseURL");
            Log.i("P4PNextApp", baseUrl);
        }catch(Throwable th) {
            baseUrl = AppSettings.Credentials.baseUrl;
        }

        return baseUrl;
    }

    public Product findPurchase(String productId) {
        // Without a session there are no repository products, so the result is null.
        if (getSession() == null) {
            return null;
        }
        List<Product> purchases = getSession().getRepository().getMainComponent().getProducts();
        // A null id selects the first available product whose period type is ABO_365. Any other id
        // selects the first available product with an equal id. Unavailable products are skipped
        // in both cases.
        if(productId == null ) {
            for(final Product purchase : purchases) {
                if (purchase.isAvailable() && purchase.getPeriodType() == Product.PeriodType.ABO_365) {
                    return purchase;
                }
            }
        }else {
            for(final Product purchase : purchases) {
                if (purchase.isAvailable() && purchase.getProductId().equals(productId) )
                    return purchase;
            }
        }
        return null;
    }

    /**
     * Stays null until setProductList runs. Until then findProduct always returns null.
     */
    private List<ProductDetails> productList = null;

    public ProductDetails findProduct(String productId){

        if( productList != null ){

            for(ProductDetails product: productList ){
                // The store id is compared ignoring case, and a null productId matches nothing.
                if( product.getStoreId().equalsIgnoreCase(productId) ){
                    return product;
                }
            }
        }
        return null;
    }

    public void setProductList(List<ProductDetails> list) {
        productList = list;
    }

    public void startPayment(final MainActivity activity) {
        final List<String> ids = new ArrayList<String>();

        // Only available products are asked for. Their details reach setProductList through
        // MainActivity.onProductsLoaded, which ignores null or empty lists.
        for (final Product pitem : getSession().getRepository().getMainComponent().getProducts()) {
            if( pitem.isAvailable() ) {
                ids.add(pitem.getProductId());
            }
        }
        // With no available product, no request is sent at all.
        if( ids.size() >0 )
            BillingProvider.getInstance().requestProducts(activity, ids, Locale.getDefault().toString());
    }



    /**
     * In-memory copy of the persisted user. Null means not loaded yet or no user.
     */
    private AccountApi.User cachedSession = null;
    public void setSession(AccountApi.User us) {
        cachedSession = us;
        if (us == null) {
            AppSession.getInstance().remove(1101);
        } else {
            // The raw JSON is stored so getCurrentSession can rebuild the user after a restart.
            // save() runs for both branches.
            AppSession.getInstance().putString(1101, cachedSession.raw.toString());
        }
        AppSession.getInstance().save();
    }

    public AccountApi.User getCurrentSession() {
        // Loads lazily on first use. If reading or parsing throws for any reason, the stored entry
        // under 1101 is removed and null is returned.
        if (cachedSession == null) {
            try {
                final String jsonStr = AppSession.getInstance().getString(1101, null);
                cachedSession = AccountApi.parseUser(new JSONObject(jsonStr));
            } catch (Throwable th) {
                cachedSession = null;
                AppSession.getInstance().remove(1101);
            }
        }
        return cachedSession;
    }

    public boolean hasSession() {
        return getCurrentSession() != null;
    }

    public boolean isLoggedIn() {
        AccountApi.User us = getCurrentSession();
        // A stored anonymous user still counts for hasSession but not for isLoggedIn.
        return us != null && !us.isAnonymous;
    }

    @Override
    protected void initPayLib() {
        // With test payment enabled, the store name is not passed to the billing provider.
        if( AppConfig.instance.testPayEnabled )
            BillingProvider.initialize(this, AppConfig.instance.testPay);
        else
            BillingProvider.initialize(this, AppConfig.instance.storeName, AppConfig.instance.testPay);
    }

    public void resumeActivity(GeActivity activity) {
        // Disables the current session before startInit runs again for the given activity.
        getSession().disable();
        activity.showProgress(false);
        startInit(activity);
    }

    public boolean isIntroBlocked() {
        // Defaults to false when the flag has never been written.
        return AppSession.getInstance().getBoolean(1103, false);
    }

    public void setIntroBlocked(boolean blocked) {
        AppSession.getInstance().putBoolean(1103, blocked);
        AppSession.getInstance().save();
    }

    public boolean consumeFirstRun() {
        // Returns the flag as it was before the call and sets it afterwards. The first call gives
        // false and later calls give true.
        final boolean v = AppSession.getInstance().getBoolean(1102, false);
        if (!v) {
            AppSession.getInstance().putBoolean(1102, true);
        }
        return v;
    }

    /**
     *
     * @return the URL of the subscription-model-options page
     */
    public String getSubscriptionUrl() {
        String baseUrl;
        try{
            // The repository parameter "subscriptionURL_A" is used, with the compiled-in
            // subscriptionUrl as the fallback.
            baseUrl = getSession().getRepository().getParameter("subscriptionURL_A");
            Log.i("P4PNextApp", baseUrl);
        }catch(Throwable th) {
            baseUrl = AppSettings.Credentials.subscriptionUrl;
        }

        return baseUrl;
    }

    public String getImprintUrl(){
        String imprintUrl;
        try {
            imprintUrl = getSession().getRepository().getParameter("imprint");
            Log.i("P4PNextApp", imprintUrl);
        } catch(Throwable th) {
            imprintUrl = AppSettings.Credentials.imprintUrl;
        }
        return imprintUrl;
    }

    public String getFaqUrl() {
        String faqUrl;

        try{
            faqUrl = getSession().getRepository().getParameter("faq");
            Log.i("P4PNextApp", faqUrl);
        }catch(Throwable th) {
            faqUrl = AppSettings.Credentials.faqUrl;
        }

        return faqUrl;
    }

    public String getAgbUrl() {
        String agbUrl;

        try{
            agbUrl = getSession().getRepository().getParameter("agb");
            Log.i("P4PNextApp", agbUrl);
        }catch(Throwable th) {
            agbUrl = AppSettings.Credentials.agbUrl;
        }

        return agbUrl;
    }

    public String getPrivacyUrl() {
        String privacyUrl;
        try{
            privacyUrl = getSession().getRepository().getParameter("privacy");
            Log.i("P4PNextApp", privacyUrl);
        }catch(Throwable th) {
            privacyUrl = AppSettings.Credentials.privacyUrl;
        }

        return privacyUrl;
    }

}
