/*
 * Holds one process-wide billing backend, chosen by which initialize overload is called: the
 * overloads without a public key build an Amazon provider, and those with a key build a Google
 * Play one. Each initialize call stores the given SKU mapper in ProductDetails, disposes any
 * existing instance, then constructs the new one. If construction throws, it returns false and
 * leaves no instance. Subclasses implement purchase, restore and product queries. The base keeps a
 * JSON config, set through applySkuConfig, and a suffix regex that stripSuffix uses to remove
 * version endings from SKUs.
 */
package com.obnomex.p4pnext.paylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obnomex.p4pnext.billing.ProductDetails;
import com.obnomex.p4pnext.callback.Listeners;
import com.obnomex.p4pnext.paylib.amazon.AmazonBillingProvider;
import com.obnomex.p4pnext.paylib.billing.GooglePlayBilling;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public abstract class BillingProvider {

    /**
     * Static, so every provider shares this one worker thread, and tasks submitted to it run one
     * at a time in submission order.
     */
    protected static ExecutorService executor = Executors.newSingleThreadExecutor();
    protected Context context;
    protected boolean enabled = true;
    private static BillingProvider instance;
    protected JSONObject config;
    /**
     * Matches ".v" plus one to three digits only at the very end of the input (\z), so "coins.v12"
     * becomes "coins" while "coins.v12.extra" is left unchanged.
     */
    protected String suffixRegex = "\\.v[0-9]{1,3}\\z";

    public static boolean initialize(Context context, boolean sandbox) {
        return initialize(context, sandbox, null);
    }

    public static boolean initialize(Context context, boolean sandbox, SkuMapper skuMapper) {
        ProductDetails.setSkuMapper(skuMapper);
        // The old backend is disposed and cleared first, so if the constructor below throws,
        // getInstance returns null rather than the stale provider.
        if (instance != null) {
            instance.dispose();
            instance = null;
        }

        boolean ok = false;
        try {
            // Any Throwable from construction, including an Error, is caught; the false return is
            // the only sign of failure.
            instance = new AmazonBillingProvider(context, sandbox);
            ok = true;
        } catch (Throwable e) {
        }
        return ok;
    }

    public static boolean initialize(Context context, String publicKey, boolean sandbox) {
        return initialize(context, publicKey, sandbox, null);
    }

    public static boolean initialize(Context context, String publicKey, boolean sandbox, SkuMapper skuMapper) {
        ProductDetails.setSkuMapper(skuMapper);

        if (instance != null) {
            instance.dispose();
            instance = null;
        }

        boolean ok = false;
        try {
            instance = new GooglePlayBilling(context, publicKey, sandbox);
            ok = true;
        } catch (Throwable e) {

        }
        return ok;
    }

    public static SkuMapper getSkuMapper() {
        return ProductDetails.getSkuMapper();
    }

    /**
     * Returns false without parsing when no provider has been initialized or config is null.
     */
    public static boolean applySkuConfig(String config) {
        // True only for a string that parses as a JSON object, and a true result also replaces
        // the config.
        return (instance != null && config != null) ? instance.parseConfig(config) : false;
    }

    public static BillingProvider getInstance() {
        return instance;
    }

    public abstract String purchase(Activity activity, Listeners.PaymentCallback cb, ProductDetails product, Object payload);

    public abstract boolean restorePurchases(Listeners.CacheListener cb, Object payload);

    public abstract void requestProducts(Listeners.ProductsListener cb, List<String> skuList, String type);

    /**
     * The base version handles no activity results and always returns false; subclasses may
     * override it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    protected BillingProvider(Context context) {
        this.context = context;
    }

    public abstract void dispose();


    /**
     * If the JSON is malformed, the constructor throws before assignment, so config keeps its
     * previous value. A "suffixesRegEx" entry replaces suffixRegex and is removed from the stored
     * config, so hasConfigKey and appendConfigValue no longer see it.
     */
    protected boolean parseConfig(String data) {
        boolean ok = false;
        try {
            config = new JSONObject(data);
            if(config.has("suffixesRegEx")){
                suffixRegex = config.getString("suffixesRegEx");
                config.remove("suffixesRegEx");
            }
            ok = true;
        } catch (Throwable e) {
        }
        return ok;
    }

    /**
     * The pattern is applied with replaceFirst, so it is read as a regular expression; a null sku
     * throws NullPointerException.
     */
    protected String stripSuffix(String sku){
        if(suffixRegex != null){
            return sku.replaceFirst(suffixRegex, "");
        }

        return sku;
    }

    protected boolean hasConfigKey(String key) {
        return config != null ? config.has(key) : false;
    }

    /**
     * Appends the configured value to the key itself. For example, key "gold" with config
     * {"gold":"_x"} gives "gold_x". With no config or no such key, the key is returned unchanged.
     */
    protected String appendConfigValue(String key) {
        if (config != null) {
            String value = config.optString(key, null);
            if (value != null) {
                key += value;
            }
        }
        return key;
    }

    /**
     * Returns a fixed placeholder string; the Amazon provider overrides this with the user id the
     * store reports.
     */
    public synchronized String getAccountUid() {
        return "NULL_ACCOUNT_UID";
    }
}
