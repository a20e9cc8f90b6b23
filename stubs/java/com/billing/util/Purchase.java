package com.billing.util;

/** Part of the billing stand-in (see IabHelper): an owned item. */
public class Purchase {

    /**
     * Holds only the SKU; the real Purchase also carries an order ID, a token and a signature.
     */
    private final String sku;

    Purchase( String sku ) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
