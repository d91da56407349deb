/*
 * Turns one product entry into an offer bound to its AppComponent. It classifies the entry by
 * subscriptionPeriod into a PeriodType and builds a display description from the
 * AppConfig.productText format strings. fromJson reads AppConfig.productText, and for single
 * purchases P4PNextApp.getInstance(), so both must be ready before any product is parsed.
 * purchasable and localPrice depend on the period type, while priceLabel keeps its default.
 * Callers read the result only through the getters.
 */
package com.obnomex.p4pnext.billing;

import com.obnomex.p4pnext.AppConfig;
import com.obnomex.p4pnext.P4PNextApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from fromJson. subscriptionPeriod decides the PeriodType.
 */
public class Product {
    /**
     * subscriptionPeriod 0 gives TRIAL_ABO or INVALID depending on trialPeriod; 1 gives
     * SINGLE_PURCHASE.
     */
    public enum PeriodType {
        TRIAL_ABO, SINGLE_PURCHASE, COUPON_PURCHASE, ABO_30, ABO_60, ABO_90, ABO_180, ABO_365, ABO_XDAYS, INVALID
    }

    /**
     * Each text except singleText is passed to String.format with one integer, which the pattern
     * may use or ignore; singleText is used as it is.
     */
    public static class ProductText {
        public final String singleText;
        public final String oneDayTrialText;

        public final String trialText;


        public final String xDaysText;

        public final String monthText;
        public final String monthsText;

        public final String yearText;

        /**
         * Each argument must be non-null, since toString is called on it.
         */
        public ProductText(CharSequence singleText, CharSequence oneDayTrialText, CharSequence trialText,
                           CharSequence xDaysText, CharSequence monthText, CharSequence monthsText, CharSequence yearText) {

            this.singleText = singleText.toString();

            this.oneDayTrialText = oneDayTrialText.toString();

            this.trialText = trialText.toString();

            this.xDaysText = xDaysText.toString();

            this.monthText = monthText.toString();

            this.monthsText = monthsText.toString();

            this.yearText = yearText.toString();
        }
    }

    /**
     * Turns the pattern letters y, M and d into digit matchers. Example: "yyyyMMdd" becomes eight
     * "[0-9]" groups.
     */
    private static final String DATE_REGEX = AppConfig.filePattern.replace("y", "[0-9]").replace("M", "[0-9]").replace("d",
                "[0-9]");

    /**
     * Holds subscriptionPeriod as read, where 0 and 1 are codes rather than day counts.
     */
    protected int periodDays;
    /**
     * Used only for the zero test in isAvailable.
     */
    protected int availableCount;
    /**
     * Set only for trials with a positive trialPeriod, and 0 otherwise.
     */
    protected int trialDays;

    protected AppComponent component;
    protected String productId;

    protected PeriodType periodType;
    protected String description;

    /**
     * Every branch of fromJson overwrites this default.
     */
    protected boolean purchasable = false;

    /**
     * fromJson leaves priceLabel at "--" and sets localPrice only for single purchases.
     */
    protected String localPrice = null, priceLabel = "--";


    private Product() {
    }

    /**
     * available, subscriptionPeriod and productId are required; a missing one throws
     * JSONException.
     */
    public static Product fromJson(JSONObject json, AppComponent component) throws JSONException {
        final Product product = new Product();
        product.component = component;
        product.availableCount = json.getInt("available");
        product.periodDays = json.getInt("subscriptionPeriod");
        product.productId = json.getString("productId");
        // 0 means a trial read from the required trialPeriod key, and 1 means a single purchase.
        // 30, 60, 90, 180 and 365 map to calendar types, any other positive value to ABO_XDAYS,
        // and negative values to INVALID.
        switch (product.periodDays) {
            case 0: {
                // Read only when subscriptionPeriod is 0; a missing key makes fromJson throw, and
                // AppRepository then drops the product.
                int trialPeriod = json.getInt("trialPeriod");
                // A one-day trial uses its own text.
                if (trialPeriod == 1) {
                    product.periodType = PeriodType.TRIAL_ABO;
                    product.description = String.format(AppConfig.productText.oneDayTrialText, 1);
                    product.trialDays = trialPeriod;
                } else if (trialPeriod > 0) {
                    product.periodType = PeriodType.TRIAL_ABO;
                    // Example: trialPeriod 7 gives TRIAL_ABO, trialText formatted with 7, and
                    // trialDays 7.
                    product.description = String.format(AppConfig.productText.trialText, trialPeriod);
                    product.trialDays = trialPeriod;
                } else {
                    // A non-positive trialPeriod leaves description null and trialDays 0.
                    product.periodType = PeriodType.INVALID;
                }
                // purchasable is set true for every non-single type, INVALID included.
                product.purchasable = true;
                break;
            }
            case 1: {
                product.periodType = PeriodType.SINGLE_PURCHASE;
                // localPrice holds the name returned for this product id.
                product.localPrice = P4PNextApp.getInstance().getProductName(product.productId);
                // Purchasable only when no name is returned for this id.
                product.purchasable = product.localPrice == null;

                // A single purchase has no number to insert, so singleText is used without
                // formatting.
                product.description = AppConfig.productText.singleText;
                break;
            }
            case 30: {
                product.periodType = PeriodType.ABO_30;
                product.description = String.format(AppConfig.productText.monthText, 1);
                product.purchasable = true;
                break;
            }
            case 60: {
                product.periodType = PeriodType.ABO_60;
                product.description = String.format(AppConfig.productText.monthsText, 2);
                product.purchasable = true;
                break;
            }
            case 90: {
                product.periodType = PeriodType.ABO_90;
                // Example: subscriptionPeriod 90 gives ABO_90, with monthsText formatted with 3.
                product.description = String.format(AppConfig.productText.monthsText, 3);
                product.purchasable = true;
                break;
            }
            case 180: {
                product.periodType = PeriodType.ABO_180;
                product.description = String.format(AppConfig.productText.monthsText, 6);
                product.purchasable = true;
                break;
            }
            case 365: {
                product.periodType = PeriodType.ABO_365;
                product.description = String.format(AppConfig.productText.yearText, 1);
                product.purchasable = true;
                break;
            }
            default: {
                if (product.periodDays > 0) {
                    product.periodType = PeriodType.ABO_XDAYS;
                    // Example: 14 gives ABO_XDAYS with xDaysText formatted with 14, while -5 gives
                    // INVALID with no description.
                    product.description = String.format(AppConfig.productText.xDaysText, product.periodDays);
                } else {
                    product.periodType = PeriodType.INVALID;
                    product.description = null;
                }
                product.purchasable = true;
            }
        }
        return product;
    }

    public int getPeriodDays() {
        return periodDays;
    }

    public int getTrialDays() {
        return trialDays;
    }

    public AppComponent getComponent() {
        return component;
    }

    public boolean isAvailable() {
        // Available only when the count is above zero.
        return availableCount > 0;
    }

    public boolean isPurchasable() {
        return purchasable;
    }

    public String getLocalPrice() {
        return localPrice;
    }

    public String getProductId() {
        return productId;
    }

    public String getDescription() {
        return description;
    }

    public String getPriceLabel() {
        return priceLabel;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    @Override
    public String toString() {
        // Gives Object's identity text, not any product field.
        return super.toString();
    }
}
