/*
 * This activity connects a native game layer to Android services. It runs in-app billing through
 * IabHelper, starts Flurry and AppDriver, downloads images into app storage, sends HTTP POSTs and
 * shows dialogs. Its public methods are entry points, and results go back through the native
 * callSQFunction. In onCreate, billing setup starts and, if it succeeds, an inventory query
 * reports each owned item to native code as onBillingResponse with its index. buyRequest stores
 * the pending index in the static itemID, and the purchase listener reads it and then resets it to
 * -1, so only one purchase flow is outstanding at a time.
 */
package jp.co.tordalix.android.lie;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.billing.util.IabHelper;
import com.billing.util.IabResult;
import com.billing.util.Inventory;
import com.billing.util.Purchase;
import com.flurry.android.AppCircle;
import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Scanner;

import jp.co.tordalix.android.lie.util.UtilUUID;

import net.adways.appdriver.sdk.AppDriverTracker;

public class Utility extends EmoActivity {

    private static final String DB_INITIALIZED = "db_initialized";
    private static final String GAME_TITLE_JP = "監獄脱出少女Lie";
    private static final String GAME_TITLE_EN = "Ellie - Help me out please...-";

    public static final String LANGUAGE_JAPANESE = "日本語";

    //==========================================
    // constants
    //==========================================
    public final static String imagesFolder = "/data/data/jp.co.tordalix.android.lie/files";

    /**
     * Index into ITEM_ID of the purchase in progress, or -1 when none is pending; buyRequest
     * ignores new requests until a listener resets it.
     */
    public static int itemID = -1;
    /**
     * Set once LoadFlurry has started the session, and static, so the session is started once per
     * process; while it is true, CallReward always opens RewardActivity instead of the Flurry
     * catalog.
     */
    public static boolean loadFlurry = false;
    /**
     * Written by ChangeRewardLanguage; nothing in this class reads it.
     */
    public static String language = "en";

    /**
     * Product ids whose array index is the item number exchanged with native code, e.g.
     * buyRequest(2) buys "lie003"; every entry but the last is consumed after it is reported.
     */
    public final static String[] ITEM_ID = {
        "lie01",
        "lie600",
        "lie003"
    };

    /**
     * Rows follow ITEM_ID order; column 0 is the success text and column 1 the failure text.
     */
    public final static String[][] BUY_MSG_EN = {
        { "Purchase successful", "The purchase has failed." },
        { "Purchase successful", "The purchase has failed." },
        { "Another Room is now playable.", "The purchase has failed." }
    };
    public final static String[][] BUY_MSG_JP = {
        { "購入をしました。", "購入が失敗しました。" },
        { "購入をしました。", "購入が失敗しました。" },
        { "アナザールームがプレイ可能になりました。", "購入が失敗しました。" }
    };
    //==========================================

    //==========================================
    // IAB
    //==========================================
    private IabHelper mHelper;
    /**
     * Restore path: walks ITEM_ID in order and reports every owned product to native code by its
     * index.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {

            // Have we been disposed of in the meantime? If so, quit.
            if ( mHelper == null || result.isFailure() ) {
                return;
            }

            // id keeps the ITEM_ID position and is incremented for every key, owned or not, so it
            // always matches the number native code uses.
            int id = 0;
            for ( String key : ITEM_ID ) {
                // アイテムを取得
                Purchase purchase = inventory.getPurchase( key );
                if ( purchase != null ) {
                    // 復元
                    callSQFunction( Integer.toString( id ), "onBillingResponse", "", "");
                    // 消費
                    if ( id < Utility.ITEM_ID.length - 1 ) {
                        mHelper.consumeAsync( purchase, mConsumeFinishedListener );
                    }
                }
                id++;
            }
        }
    };
    /**
     * Purchase path: reports the bought item by the pending itemID and consumes it unless it is
     * the last ITEM_ID entry.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished( IabResult result, Purchase purchase ) {
            // if we were disposed of in the meantime, quit.
            if (mHelper == null){
                // itemID is reset on every exit path so that buyRequest accepts the next purchase.
                itemID = -1;
                return;
            }

            if ( result.isFailure() ) {
                itemID = -1;
                return;
            }

            // Only a SKU matching the pending index is reported; a mismatch is dropped but still
            // clears itemID.
            if ( purchase.getSku().equals( ITEM_ID[itemID] ) ) {
                callSQFunction( Integer.toString( itemID ), "onBillingResponse", "", "");

                if ( itemID < Utility.ITEM_ID.length - 1 ) {
                    mHelper.consumeAsync( purchase, mConsumeFinishedListener );
                }
            }
            itemID = -1;
        }
    };
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if ( mHelper == null ) {
                return;
            }

            if ( result.isSuccess() ) {
            } else {
            }
        }
    };
    /**
     * Created when the activity is constructed; showDialog and openBrowser post their UI work to
     * it instead of running it on the calling thread.
     */
    public Handler handl = new Handler();
    //==========================================

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // Setup runs asynchronously, so mHelper exists before billing is ready.
        mHelper = new IabHelper( this, base64EncodedPublicKey );

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished( IabResult result ) {
                if (!result.isSuccess()) {
                    return;
                }

                if ( mHelper != null ) {
                    // Runs the restore path right after setup, so native code learns of earlier
                    // purchases on each launch.
                    mHelper.queryInventoryAsync( mGotInventoryListener );
                }
            }
        });
    }

    /**
     * itemNo must be a valid ITEM_ID index; calls made while a purchase is pending do nothing.
     */
    public void buyRequest( int itemNo ) {
        if ( itemID <= -1 ) {
            itemID = itemNo;
            try {
                // 10001 is the request code that comes back through onActivityResult for the
                // helper to match.
                mHelper.launchPurchaseFlow( this, ITEM_ID[itemID], "inapp", 10001, mPurchaseFinishedListener, null);
            } catch ( IllegalStateException e ) {
                // If the flow cannot start, clearing itemID keeps later purchase requests
                // possible.
                itemID = -1;
            }
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // The helper sees the result first; only results it does not handle reach the superclass.
        if ( mHelper != null && !mHelper.handleActivityResult( requestCode, resultCode, data ) ) {
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    public void BindTest( String value ) {
        System.out.println( value );
    }

    public String BindTest2( String str ) {
        return str + "-BIND2";
    }

    public int BindTest3( int value ) {
        return value + 100;
    }

    public String GetDeviceID() {
        return UtilUUID.id( this );
    }

    public String GetEncryptedDeviceID() {
        return UtilUUID.EncryptedId( this );
    }

    public String GetLanguage() {
        // getDisplayLanguage names the language in the default locale itself, so ja_JP yields
        // "日本語" and returns "ja", while fr_FR yields "français" and returns "en".
        return ( Locale.getDefault().getDisplayLanguage().equals( LANGUAGE_JAPANESE ) ) ? "ja" : "en";
    }

    public void ChangeRewardLanguage(String _language) {
        System.out.println("Changing language: " + _language );
        language = _language;
    }

    public boolean HasInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService( CONNECTIVITY_SERVICE );
        NetworkInfo neti = cm.getActiveNetworkInfo();


        // A null NetworkInfo means no active network; a network still connecting counts as
        // available.
        return ( neti != null && neti.isConnectedOrConnecting() );
    }

    /**
     * Returns null when the connection fails or when decodeStream cannot decode the data.
     */
    private Bitmap getImageBitmap( String url ) {
        Bitmap bm = null;
        try {
            URL aURL = new URL( url );
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream( is );
            Bitmap decoded = BitmapFactory.decodeStream( bis );
            bis.close();
            is.close();
            bm = decoded;
        } catch ( FileNotFoundException e ) {
            Log.e( "System.out", "Error getting bitmap getImageBitmap, FileNotFound" );
        } catch ( IOException e ) {
            Log.e( "System.out", "Error getting bitmap getImageBitmap, IOException" );
        }
        return bm;
    }

    /**
     * Re-encodes any decoded image as PNG under imagesFolder, using imageName as given; returns
     * true only when a bitmap was decoded and fully written.
     */
    public boolean DownloadImage( String URL, String imageName ) {
        System.out.println( "DownloadImage: " + URL + " " + imageName );
        boolean result = false;

        try {
            // mkdirs does nothing if the folder already exists, and its result is not checked.
            new File( imagesFolder ).mkdirs();
            File outputFile = new File( imagesFolder, imageName );
            Bitmap bitmap = getImageBitmap( URL );

            if ( bitmap != null ) {
                OutputStream fOut = new FileOutputStream( outputFile );
                try {
                    bitmap.compress( Bitmap.CompressFormat.PNG, 100, fOut );
                    fOut.flush();
                } finally {
                    // Closing in finally releases the file even if compress or flush throws; that
                    // exception still reaches the outer catch and result stays false.
                    fOut.close();
                }
                result = true;
            }
        } catch ( FileNotFoundException e ) {
            Log.e( "System.out", "Error saving bitmap DownloadImage, FileNotFoundException" );
        } catch ( IOException e ) {
            Log.e( "System.out", "Error saving bitmap DownloadImage, IOException" );
        }
        return result;
    }

    public String UnicodeToString( String utf8str ) {
        char escape = '\\';
        char u = 'u';
        String result = "";

        for ( int i = 0, il = utf8str.length(); i < il; i++ ) {
            char c = utf8str.charAt( i );
            if ( c == escape ) {
                // An escape consumes its following characters by advancing i inside the loop body.
                c = utf8str.charAt( ++i );
                if ( c == u ) {
                    String h = "\\u";
                    for ( int j = 4; j > 0; j-- ) {
                        h += utf8str.charAt( ++i );
                    }
                    c = (char) Integer.parseInt( h.substring( 2 ), 16 );
                    result += c;
                }
                else
                    result += c;
            } else {
                result += c;
            }
        }
        return result;
    }

    public String PostRequest( String strURL ) {
        // This text is returned both when there is no network and when the request throws
        // IOException.
        String result = "No Internet Connection";

        if ( HasInternetConnection() ) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL( strURL ).openConnection();
                conn.setRequestMethod( "POST" );
                conn.setDoOutput( true );
                // With doOutput set, opening and closing the output stream sends a POST with an
                // empty body.
                conn.getOutputStream().close();
                // The \A delimiter makes next() return the whole response as one token; an empty
                // response gives "".
                Scanner scanner = new Scanner( conn.getInputStream(), "UTF-8" ).useDelimiter( "\\A" );
                result = scanner.hasNext() ? scanner.next() : "";
                scanner.close();
            } catch ( IOException e ) {
                Log.e( "System.out", "Error sending PostRequest, IOException" );
            }
        }
        return result;
    }

    public void OpenURL( String strURL ) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( strURL ));

        startActivity( intent );
    }

    public void CallReward( String type ) {
        // The Flurry catalog opens only for type "Flurry" before LoadFlurry has run; every other
        // case starts RewardActivity with the type in the "RewardType" extra.
        if ( "Flurry".equals( type ) && !loadFlurry )
        {
            AppCircle ac = FlurryAgent.getAppCircle();
            ac.openCatalog( this, "APP_REWARD_HOOK" );
        } else {
            Intent intent = new Intent( Intent.ACTION_VIEW );
            intent.setClassName( this, RewardActivity.class.getName() );
            intent.putExtra( "RewardType", type );

            startActivity( intent );
        }
    }

    public void SendRestoreRequest() {
        if ( mHelper != null ) {
            // The inventory query is started on the UI thread; its results take the same restore
            // path as at startup.
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    mHelper.queryInventoryAsync( mGotInventoryListener );
                }
            });
        }
    }

    public void LoadFlurry() {
        // Because the flag is static, later onStart calls skip the session setup.
        if ( !loadFlurry ) {
            System.out.println( "Loading Flurry" );

            FlurryAgent.setCatalogIntentName( "am.ate.lie.android.FLURRY" );
            FlurryAgent.enableAppCircle();

            String userID = UtilUUID.id( this );
            FlurryAgent.setUserId( userID );
            FlurryAgent.onStartSession( this, "YOUR_FLURRY_API_KEY" );

            loadFlurry = true;
        }
    }

    /**
     * These are implemented in native code; callSQFunction is the channel this class uses to
     * report billing and dialog results.
     */
    public native static void CallTapjoyCallback( int number );
    @Override
    public native void callback(String msg, String object, String message01, String message02);
    @Override
    public native void callSQFunction( String msg, String object, String function, String param );
    @Override
    public native int callSQFunction_Int_Void( String msg, String object );
    public native void UtilityRelease();

    /**
     * This method is used to create and display a dialog.
     *
     * @param message
     *          a string composed of the following: "[Title],[Subtitle],[Yes],[No]"
     *          title, subtitle and Yes are required, otherwise no dialog is shown.
     *          if the No argument is not present then the No button will not be displayed.
     *
     * @param id
     *          an identifier for the dialog, it is passed to the callback functions
     */
    public void showDialog( final String message, final int id ) {
        // The message is split on commas, so the parts cannot contain commas; with fewer than
        // three parts no dialog appears. The Yes button reports onPurchased and the No button
        // reports onSecondButtonPressed, each with id.
        handl.post( new Runnable() {
            @Override
            public void run() {
                String info[] = message.split(",");
                if ( info.length >= 3 ) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( Utility.this );
                    dialogBuilder.setTitle( info[0] );
                    dialogBuilder.setMessage( info[1] );

                    if ( info.length >= 3 ) {
                        dialogBuilder.setPositiveButton( info[2], new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                callSQFunction( String.valueOf( id ), "onPurchased", "", "" );
                            }
                        });
                    }

                    if ( info.length >= 4 ) {
                        dialogBuilder.setNegativeButton( info[3], new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                callSQFunction( String.valueOf( id ), "onSecondButtonPressed", "", "" );
                            }
                        });
                    }

                    dialogBuilder.show();
                }
            }
        });
    }

    @Override
    public void openBrowser( final String param ) {
        LOGI( "openBrowser" );

        // Starts the browser from the handler's thread rather than from the caller's.
        handl.post( new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse( param );
                Intent i = new Intent( Intent.ACTION_VIEW, uri );
                startActivity( i );
            }
        });
    }

    @Override
    public void onDestroy() {
        // Native resources are released before the Flurry session ends and before the superclass
        // tears the activity down.
        UtilityRelease();
        
        FlurryAgent.onEndSession(this);
        
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Flurry starts before the AppDriver request on every start, though only the first call
        // does any work.
        LoadFlurry();

        int tapconnectorId = 2478;
        int mode = 0;

        AppDriverTracker.requestAppDriver( this, tapconnectorId, "YOUR_APPDRIVER_SITE_KEY", mode );
    }
}
