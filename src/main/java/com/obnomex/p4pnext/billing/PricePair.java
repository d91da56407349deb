/*
 * Holds one Product and one Marker as public fields, with getFirst also returning the product.
 */
package com.obnomex.p4pnext.billing;

public class PricePair
{
    public Product first;
    public Marker second;

    public PricePair(Product product, Marker marker)
    {
        this.first = product;
        this.second = marker;
    }

    public Product getFirst() {
        return first;
    }

    @Override
    public String toString()
    {
        return super.toString();
    }

}
