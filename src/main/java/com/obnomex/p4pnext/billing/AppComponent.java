/*
 * Describes one app component and its products, and finds a product by id or picks the shortest
 * matching subscription by prefix. setProducts must run before any lookup, because it sets both
 * the product list and the lower-cased id map that the lookups read. findProduct and
 * findBestProduct walk the list, while hasProduct uses the map.
 */
package com.obnomex.p4pnext.billing;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.List;

/**
 * Represent one separate component of the app with its products, which may
 * be subscriptions or single purchases.
 */
@SuppressLint("DefaultLocale")
public class AppComponent {

    private final int appId;

    private final int componentId;
    private final int parentComponentId;

    private final String componentName;

    private List<Product> products;

    /**
     * Keys are lower-cased product ids, so hasProduct ignores case; a later product with the same
     * lower-cased id replaces an earlier one.
     */
    private HashMap<String, Product> productsById;

    public AppComponent(int appId, int componentId, int parentComponentId,
                        String componentName) {
        this.appId = appId;
        this.componentId = componentId;
        this.parentComponentId = parentComponentId;
        this.componentName = componentName;
    }

    /**
     * Main component, without component and parent ids (both -1).
     */
    public AppComponent(int appId, String componentName) {
        this.appId = appId;
        // -1 is also the key AppRepository uses for this component in componentsById.
        this.componentId = -1;
        this.parentComponentId = -1;
        this.componentName = componentName;
    }

    public int getComponentId() {
        return componentId;
    }

    public List<Product> getProducts() {
        return products;
    }

    /**
     * A null or empty list leaves productsById as it was; only a non-empty list rebuilds the map.
     */
    public void setProducts(List<Product> products) {
        this.products = products;
        if (this.products != null && !this.products.isEmpty()) {
            this.productsById = new HashMap<String, Product>();
            for (Product p : products) {
                productsById.put(p.getProductId().toLowerCase(), p);
            }
        }
    }


    /**
     * Linear, case-insensitive search that returns the first match in list order, or null when
     * none matches.
     */
    public Product findProduct(String productId) {
        Product res = null;
        for (int i = 0; i < products.size(); i++) {
            Product temp = products.get(i);
            if (temp.getProductId().equalsIgnoreCase(productId)) {
                res = temp;
                break;
            }
        }
        return res;
    }

    /**
     * Returns the subscription with the given prefix that has the shortest period.
     */
    public Product findBestProduct(String apkProductPrefix) {
        // Skips single purchases and trial subscriptions and compares the prefix
        // case-insensitively. Only a strictly shorter period replaces the current pick, so among
        // equal periods the first one wins. Example: with 365-day and 30-day matches the 30-day
        // one is returned; with no match the result is null.
        Product res = null;
        for (int i = 0; i < products.size(); i++) {
            Product temp = products.get(i);
            if (temp.getPeriodType() == Product.PeriodType.SINGLE_PURCHASE || temp.getPeriodType() == Product.PeriodType.TRIAL_ABO) {
                continue;
            }
            if (!temp.getProductId().toLowerCase().startsWith(apkProductPrefix.toLowerCase())) {
                continue;
            }
            if (res == null || res.getPeriodDays() > temp.getPeriodDays()) {
                res = temp;
            }
        }
        return res;
    }

    public boolean hasProduct(String productId) {
        return productsById.containsKey(productId.toLowerCase());
    }

}
