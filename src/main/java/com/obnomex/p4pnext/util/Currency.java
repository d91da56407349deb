/*
 * Maps currency symbols to three-letter codes through a fixed table, and parses price strings such
 * as "4,99 €" into a CurrencyAmount. parseAmount splits on whitespace, reads the first token as
 * the number and the last token as the symbol, and resolves the code through getCurrencyCode.
 */
package com.obnomex.p4pnext.util;

public class Currency
{
    /**
     * Each row starts with its code, followed by its symbols. A symbol found in several rows, such
     * as "kr", resolves to the first of those rows (DKK).
     */
    private static final String[][] currencyTable =
            {
                    { "BGN", "Lv", "лв."},
                    { "CHF"},
                    { "CZK", "Kč", "Кч"},
                    { "DKK", "Dkr", "kr"},
                    { "EUR", "€"},
                    { "GBP", "£", "GB£", "£UK"},
                    { "HUF", "Ft"},
                    { "NOK", "kr", "NKr"},
                    { "PLN", "zł", "zl", "зл"},
                    { "RON", "L"},
                    { "RUB", "руб.", "Руб.", "рас. руб."},
                    { "SEK", "kr"},
                    { "USD", "$US", "US$", "$"}
            };

    public static class CurrencyAmount
    {
        public double amount = 0.0d;
        public String code = "---";
        public String symbol;
    }

    /**
     * The code itself also matches, since it is element 0 of its row. An unknown symbol gives
     * "---", the same as the CurrencyAmount default.
     */
    public static String getCurrencyCode(String symbol)
    {
        for(int i=0;i<currencyTable.length;i++)
        {
            for(int j=0;j<currencyTable[i].length;j++)
            {
                if (currencyTable[i][j].equals(symbol))
                    return currencyTable[i][0];
            }
        }
        return "---";
    }

    /**
     * For "4,99 €" the parts are ["4,99", "€"], giving amount 4.99 and code "EUR". A null input or
     * a non-numeric first token returns null.
     */
    public static CurrencyAmount parseAmount(String priceString)
    {
        CurrencyAmount res = null;

        try
        {
            String[] parts = priceString.split("\\s");

            res = new CurrencyAmount();
            res.amount = Double.parseDouble(parts[0].replace(',', '.'));
            res.symbol = parts[parts.length - 1];
            res.code = Currency.getCurrencyCode(res.symbol);
        }
        catch(Throwable ignored)
        {
            res = null;
        }
        return res;
    }
}
