/*
 * Holds what the store reports for one product: ids, price, display texts, receipt and token. The
 * ids live in two spaces joined by the static SkuMapper. getStoreId and resolveProductId fill in
 * whichever id was not given, but they cache it only once a mapper is set; a lookup before
 * setSkuMapper returns the unmapped id. Price data comes in through setPriceInfo or
 * setFormattedPrice, which use Currency.parseAmount to split a display string into amount, symbol
 * and code. type comes from the constructor, and only setConsumed changes it.
 */
package com.obnomex.p4pnext.billing;

import com.obnomex.p4pnext.util.Currency;
import com.obnomex.p4pnext.paylib.SkuMapper;

/**
 * A store product with price data. The constructor sets exactly one of productId and storeId, and
 * the other is resolved on demand through the shared SkuMapper.
 */
public class ProductDetails
{
    public enum ProductType
    {
        CONSUMABLE, ENTITLED, SUBSCRIPTION
    }

    /**
     * Shared by all instances. While it is null, ids are returned unmapped and nothing is cached.
     */
    static SkuMapper skuMapper = null;


    protected String productId;
    protected String storeId;

    /**
     * Amount in major units, such as 1.99, taken from the parsed string or from localPrice divided
     * by one million.
     */
    protected double priceAmount;
    /**
     * Micro units: 1990000 means 1.99.
     */
    protected double localPrice; // price in micro units
    /**
     * Shown until setPriceInfo or setFormattedPrice replaces it.
     */
    protected String formattedPrice = "--";
    protected String currencyCode;
    protected String currencySymbol;

    protected String label;
    protected String detail;
    protected String extra;

    protected String token;

    /**
     * If isSkuId is true, the argument is taken as productId; otherwise it is taken as storeId.
     */
    public ProductDetails(String productId, ProductType productType, boolean isSkuId)
    {
        // Only one of the two id fields is set here; the other stays null until it is resolved.
        if (isSkuId)
            this.productId = productId;
        else
            this.storeId = productId;
        this.type = productType;
    }
    /**
     * The mapped id is cached only once skuMapper is set. Before that, productId is returned
     * uncached.
     */
    public String getStoreId()
    {
        if (storeId == null)
        {
            if (skuMapper != null)
                storeId = skuMapper.toStoreSku(productId);
            else
                return productId;
        }
        return storeId;
    }

    protected boolean owned    = false;
    protected ProductType type = null;
    protected String receipt   = null;
    protected String group     = null;

    public void setReceipt(String receipt)
    {
        this.receipt = receipt;
    }

    public String getReceipt()
    {
        return receipt;
    }

    /**
     * priceNormalized is in micro units. Unparseable input gives 0.
     */
    public void setPriceInfo(String pricestring, String currencyCode, String priceNormalized)
    {
        // Stored before parsing, even when it is null or cannot be parsed.
        this.formattedPrice = pricestring;
        try
        {
            // Example: "1990000" gives 1990000.0, while null or "abc" throws and leaves 0.0.
            this.localPrice = Double.parseDouble(priceNormalized);
        }
        catch(Throwable ignored) { this.localPrice = 0.0d; }

        // The formatted string is tried first: "1,99 €" gives 1.99, "€" and "EUR".
        Currency.CurrencyAmount priceDetails = Currency.parseAmount(formattedPrice);

        if (priceDetails != null)
        {
            this.priceAmount = priceDetails.amount;
            this.currencySymbol = priceDetails.symbol;
            this.currencyCode = priceDetails.code;
        }

        // fallback if the price string could not be parsed
        if ((priceDetails == null) || (this.currencyCode.equals("---")))
        {
            // Runs when the parse failed or gave the code "---". The code argument becomes both
            // code and symbol, and the amount comes from micro units: a localPrice of 1990000
            // gives 1.99.
            this.currencySymbol = this.currencyCode = currencyCode;
            try
            {
                this.priceAmount = (this.localPrice / 1000000.0d);
            }
            catch(Throwable ignored) { this.priceAmount = 0.0d; }
        }
    }


    public ProductType getType()
    {
        return type;
    }

    /**
     * Switches only between ENTITLED and CONSUMABLE. SUBSCRIPTION and null stay unchanged.
     */
    public void setConsumed(boolean isConsumed)
    {
        if (isConsumed)
        {
            if (type == ProductType.ENTITLED)
                type = ProductType.CONSUMABLE;
        }
        else
        {
            if (type == ProductType.CONSUMABLE)
                type = ProductType.ENTITLED;
        }
    }

    public double getLocalPrice()
    {
        return localPrice;
    }

    /**
     * Affects every instance at once, including existing objects that have not resolved their ids
     * yet.
     */
    public static void setSkuMapper(SkuMapper skuMapper)
    {
        ProductDetails.skuMapper = skuMapper;
    }

    public static SkuMapper getSkuMapper()
    {
        return skuMapper;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * Unlike setPriceInfo, there is no fallback here. A failed parse leaves the previous amount,
     * symbol and code.
     */
    public void setFormattedPrice(String formattedPrice)
    {
        // Stored even when the parse below fails.
        this.formattedPrice = formattedPrice;
        Currency.CurrencyAmount priceDetails = Currency.parseAmount(formattedPrice);
        if (priceDetails != null)
        {
            this.priceAmount = priceDetails.amount;
            this.currencySymbol = priceDetails.symbol;
            this.currencyCode = priceDetails.code;
        }
    }

    /**
     * Mirror of getStoreId: the mapping is cached only while skuMapper is set.
     */
    public String resolveProductId()
    {
        if (productId == null)
        {
            if (skuMapper != null)
                productId = skuMapper.toLocalSku(storeId);
            else
                return storeId;
        }
        return productId;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public String getDetail()
    {
        return detail;
    }

    public void setDetail(String detail)
    {
        this.detail = detail;
    }

    public String getExtra()
    {
        return extra;
    }
    public void setExtra(String extra)
    {
        this.extra = extra;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }
}
