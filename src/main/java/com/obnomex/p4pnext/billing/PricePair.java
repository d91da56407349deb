package com.obnomex.p4pnext.billing;

/**
 * A mutable pair of a product and its marker. Both fields are public.
 */
public class PricePair
{
    public Product2 first;
    public Marker second;

    public PricePair(Product2 product2, Marker marker)
    {
        this.first = product2;
        this.second = marker;
    }

    public Product2 getFirst() {
        return first;
    }

    @Override
    public String toString()
    {
        return super.toString();
    }

}
