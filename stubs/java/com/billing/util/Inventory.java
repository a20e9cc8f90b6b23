package com.billing.util;

import java.util.Set;

/** Part of the billing stand-in (see IabHelper): what the user owns. */
public class Inventory {

    private final Set<String> owned;

    Inventory( Set<String> owned ) {
        this.owned = owned;
    }

    public Purchase getPurchase( String sku ) {
        // Builds a new Purchase from the SKU alone on each call, without the order or token data
        // that the real one holds.
        return owned.contains( sku ) ? new Purchase( sku ) : null;
    }
}
