package com.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Stand-in for the app's helper to Google Play's billing service, which is not to be had here.
 * It answers unpaid: setup succeeds and the user owns nothing at first. A purchase opens the
 * store's purchase screen for a result, and succeeds only when that screen answers RESULT_OK
 * with EXTRA_SKU naming the item. Bought items are kept in the app's preferences until consumed.
 */
public class IabHelper {

    public static final String EXTRA_SKU = "sku";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished( IabResult result );
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished( IabResult result, Inventory inv );
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished( IabResult result, Purchase info );
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished( Purchase purchase, IabResult result );
    }

    private final SharedPreferences owned;
    private boolean setupDone = false;
    private int requestCode;
    private String purchaseSku;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * base64PublicKey is ignored, whereas the real helper keeps it to verify purchase signatures.
     */
    public IabHelper( Context context, String base64PublicKey ) {
        owned = context.getSharedPreferences( "billing", Context.MODE_PRIVATE );
    }

    public void startSetup( OnIabSetupFinishedListener listener ) {
        setupDone = true;
        listener.onIabSetupFinished( new IabResult( true ) );
    }

    /**
     * Answers at once on the calling thread, whereas the real helper queries on a background
     * thread.
     */
    public void queryInventoryAsync( QueryInventoryFinishedListener listener ) {
        listener.onQueryInventoryFinished( new IabResult( true ), new Inventory( owned.getAll().keySet() ) );
    }

    public void launchPurchaseFlow( Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData ) {
        if ( !setupDone ) {
            throw new IllegalStateException( "IAB helper is not set up." );
        }
        this.requestCode = requestCode;
        purchaseSku = sku;
        purchaseListener = listener;
        // The real helper launches Play's buy intent with startIntentSenderForResult; this plain
        // start lets Robolectric record the request for tests.
        act.startActivityForResult( new Intent( "com.billing.util.PURCHASE" ).putExtra( EXTRA_SKU, sku ), requestCode );
    }

    public boolean handleActivityResult( int requestCode, int resultCode, Intent data ) {
        if ( purchaseListener == null || requestCode != this.requestCode ) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        boolean paid = resultCode == Activity.RESULT_OK && data != null && purchaseSku.equals( data.getStringExtra( EXTRA_SKU ) );
        if ( paid ) {
            owned.edit().putBoolean( purchaseSku, true ).commit();
        }
        listener.onIabPurchaseFinished( new IabResult( paid ), paid ? new Purchase( purchaseSku ) : null );
        return true;
    }

    public void consumeAsync( Purchase purchase, OnConsumeFinishedListener listener ) {
        owned.edit().remove( purchase.getSku() ).commit();
        listener.onConsumeFinished( purchase, new IabResult( true ) );
    }
}
