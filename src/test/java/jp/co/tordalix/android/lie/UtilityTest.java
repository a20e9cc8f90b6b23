/*
 * Drives Utility, the launcher activity, through Robolectric and checks its effects from outside.
 * Engine calls and analytics appear as log lines written by the stubs, HTTP goes to a local
 * server, purchases are answered through the recorded start-for-result request, and posted UI work
 * runs only when the main looper is idled. Each test starts from a fresh launch.
 */
package jp.co.tordalix.android.lie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.billing.util.IabHelper;
import com.reward.OfferWall;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith( RobolectricTestRunner.class )
public class UtilityTest {

    private ActivityController<?> app;
    private Utility utility;

    @Before
    public void launch() throws Exception {
        // loadFlurry and itemID are static, so they outlive each test's activity; resetting them
        // first keeps one test's state out of the next, and -1 means no purchase is open.
        Utility.loadFlurry = false;
        Utility.itemID = -1;
        app = Start.launch();
        utility = (Utility) app.get();
    }

    /**
     * Returns the messages logged under one tag, in order; ShadowLog keeps everything since launch
     * unless cleared, so contains checks see the launch's own lines.
     */
    static List<String> logs( String tag ) {
        List<String> messages = new ArrayList<String>();
        for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( tag ) ) {
            messages.add( item.msg );
        }
        return messages;
    }

    /**
     * Runs the tasks posted to the main looper, so that dialogs and other posted work have
     * happened before the assertions look for them.
     */
    private static void idle() {
        shadowOf( Looper.getMainLooper() ).idle();
    }

    @Test
    public void launchStartsAnalyticsAndTrackerAndDestroyReleasesEngine() {
        // launch cleared this flag, so true here shows that launching itself started analytics.
        assertTrue( Utility.loadFlurry );
        assertTrue( logs( "AppDriver" ).contains( "requestAppDriver 2478 YOUR_APPDRIVER_SITE_KEY 0" ) );
        // Destroying must both release the engine and end the analytics session.
        app.destroy();
        assertTrue( logs( ShadowUtility.TAG ).contains( "UtilityRelease[]" ) );
        assertTrue( logs( "Flurry" ).contains( "onEndSession" ) );
    }

    // Script bridge

    @Test
    public void downloadsImagesAndPostsOverHttp() throws Exception {
        final List<String> methods = new ArrayList<String>();
        final ByteArrayOutputStream image = new ByteArrayOutputStream();
        // A real 3 by 2 PNG is served, so the saved file can be decoded and its size checked.
        Bitmap.createBitmap( 3, 2, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.PNG, 100, image );
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/image.png", ( HttpExchange exchange ) -> {
            exchange.sendResponseHeaders( 200, image.size() );
            exchange.getResponseBody().write( image.toByteArray() );
            exchange.close();
        });
        server.createContext( "/post", ( HttpExchange exchange ) -> {
            methods.add( exchange.getRequestMethod() );
            exchange.sendResponseHeaders( 200, 6 );
            exchange.getResponseBody().write( "answer".getBytes( "UTF-8" ) );
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertTrue( utility.DownloadImage( url + "/image.png", "image.png" ) );
            Bitmap saved = BitmapFactory.decodeFile( Utility.imagesFolder + "/image.png" );
            assertEquals( 3, saved.getWidth() );
            assertEquals( 2, saved.getHeight() );
            // The server answers 404 for an unknown path; the download must then return false and
            // leave the earlier file untouched, still 3 pixels wide.
            assertFalse( utility.DownloadImage( url + "/missing.png", "image.png" ) );
            assertEquals( 3, BitmapFactory.decodeFile( Utility.imagesFolder + "/image.png" ).getWidth() );

            assertEquals( "answer", utility.PostRequest( url + "/post" ) );
            assertEquals( "[POST]", methods.toString() );
            // A 404 on a post gives the same text as having no network at all.
            assertEquals( "No Internet Connection", utility.PostRequest( url + "/missing" ) );

            shadowOf( (ConnectivityManager) utility.getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( null );
            assertFalse( utility.HasInternetConnection() );
            assertEquals( "No Internet Connection", utility.PostRequest( url + "/post" ) );
            // With no active network, PostRequest must not reach the server: methods still holds
            // only the first POST.
            assertEquals( 1, methods.size() );
        } finally {
            server.stop( 0 );
        }
    }

    @Test
    public void deviceIdIsKeptAndEncrypted() throws Exception {
        String id = utility.GetDeviceID();
        // A second launch shares the app's preferences, so it must return the same ID; the
        // encrypted form must be 64 hex digits, the length of a SHA-256 digest.
        assertEquals( id, ( (Utility) Start.launch().get() ).GetDeviceID() );
        assertTrue( utility.GetEncryptedDeviceID().matches( "[0-9a-f]{64}" ) );
    }

    @Test
    public void dialogButtonsReachTheEngine() {
        // A two-part text opens no dialog, while the four-part one gets positive and negative
        // buttons.
        utility.showDialog( "Title,Message", 7 );
        idle();
        assertNull( ShadowAlertDialog.getLatestAlertDialog() );

        for ( int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE } ) {
            utility.showDialog( "Title,Message,Yes,No", 7 );
            idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton( button ).performClick();
            idle();
        }
        List<String> engine = logs( ShadowUtility.TAG );
        // Positive maps to onPurchased and negative to onSecondButtonPressed; each goes out with
        // the 7 from showDialog as msg and empty function and param.
        assertTrue( engine.contains( "callSQFunction[7, onPurchased, , ]" ) );
        assertTrue( engine.contains( "callSQFunction[7, onSecondButtonPressed, , ]" ) );
    }

    @Test
    public void languageBrowserAndUnicode() {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault( Locale.JAPAN );
            // GetLanguage follows the default locale's language code on each call, so changing the
            // default changes the answer.
            assertEquals( "ja", utility.GetLanguage() );
            Locale.setDefault( Locale.US );
            assertEquals( "en", utility.GetLanguage() );
        } finally {
            Locale.setDefault( locale );
        }

        utility.OpenURL( "http://example.com/a" );
        utility.openBrowser( "http://example.com/b" );
        idle();
        for ( String url : new String[] { "http://example.com/b", "http://example.com/a" } ) {
            Intent intent = shadowOf( utility ).getNextStartedActivity();
            assertEquals( Intent.ACTION_VIEW, intent.getAction() );
            assertEquals( url, intent.getDataString() );
        }

        assertEquals( "A\u3042\\", utility.UnicodeToString( "A\\u3042\\\\" ) );
    }

    // In-app purchases

    private void answer( int resultCode ) {
        // Pops the purchase screen request, checks that it used request code 10001, and answers it
        // with the same SKU, which the billing stub requires for a purchase to count as paid.
        ShadowActivity.IntentForResult request = shadowOf( utility ).getNextStartedActivityForResult();
        assertEquals( 10001, request.requestCode );
        String sku = request.intent.getStringExtra( IabHelper.EXTRA_SKU );
        shadowOf( utility ).receiveResult( request.intent, resultCode, new Intent().putExtra( IabHelper.EXTRA_SKU, sku ) );
    }

    private boolean reported( int item ) {
        // True if the engine was told onBillingResponse with this item number as msg.
        return logs( ShadowUtility.TAG ).contains( "callSQFunction[" + item + ", onBillingResponse, , ]" );
    }

    @Test
    public void boughtConsumableIsReportedAndConsumed() {
        utility.buyRequest( 1 );
        answer( Activity.RESULT_OK );
        assertTrue( reported( 1 ) );
        // A finished purchase frees the open-purchase slot again.
        assertEquals( -1, Utility.itemID );

        ShadowLog.clear();
        utility.SendRestoreRequest();
        // The billing stub forgets an item only when it is consumed, so no report on restore shows
        // that item 1 was consumed after purchase.
        assertFalse( reported( 1 ) );
    }

    @Test
    public void boughtAnotherRoomIsRestoredAndKept() throws Exception {
        utility.buyRequest( 2 );
        answer( Activity.RESULT_OK );
        assertTrue( reported( 2 ) );

        ShadowLog.clear();
        utility.SendRestoreRequest();
        // Item 2 stays owned, so each restore reports it again.
        assertTrue( reported( 2 ) );

        ShadowLog.clear();
        Start.launch();
        // A fresh launch reports the owned item by itself, with no explicit restore request.
        assertTrue( reported( 2 ) );
    }

    @Test
    public void cancelledPurchaseTellsNothingAndFreesTheItem() {
        utility.buyRequest( 0 );
        answer( Activity.RESULT_CANCELED );
        // A cancelled result makes the stub report failure: the engine hears nothing and the slot
        // is freed.
        assertFalse( reported( 0 ) );
        assertEquals( -1, Utility.itemID );
    }

    @Test
    public void oneOpenPurchaseAtATime() {
        utility.buyRequest( 0 );
        utility.buyRequest( 2 );
        // While item 0 is open the second request is dropped: itemID stays 0 and only one purchase
        // screen was started, for item 0's SKU lie01.
        assertEquals( 0, Utility.itemID );
        assertEquals( "lie01", shadowOf( utility ).getNextStartedActivityForResult().intent.getStringExtra( IabHelper.EXTRA_SKU ) );
        assertNull( shadowOf( utility ).getNextStartedActivityForResult() );
    }

    // Rewards and analytics

    @Test
    public void loadFlurryStartsOneSession() {
        utility.LoadFlurry();
        utility.LoadFlurry();
        // Two calls must still start only one session.
        assertEquals( 1, Collections.frequency( logs( "Flurry" ), "onStartSession YOUR_FLURRY_API_KEY" ) );
    }

    @Test
    public void callRewardOpensCatalogOrRewardActivity() {
        // While loadFlurry is true, CallReward opens RewardActivity and passes the type along as
        // RewardType; with it false, the catalog opens instead and no activity starts.
        utility.CallReward( "Flurry" );
        Intent intent = shadowOf( utility ).getNextStartedActivity();
        assertEquals( RewardActivity.class.getName(), intent.getComponent().getClassName() );
        assertEquals( "Flurry", intent.getStringExtra( "RewardType" ) );

        Utility.loadFlurry = false;
        utility.CallReward( "Flurry" );
        assertTrue( logs( "Flurry" ).contains( "openCatalog APP_REWARD_HOOK" ) );
        assertNull( shadowOf( utility ).getNextStartedActivity() );
    }

    @Test
    public void rewardActivityHandsEarnedPointsToTheGame() {
        utility.ChangeRewardLanguage( "ja" );
        utility.CallReward( "Tapjoy" );
        // The points are credited before RewardActivity is built, so the offer wall, shown during
        // onCreate, hands all 30 to the game at once in the language set above.
        OfferWall.credit( 30 );
        RewardActivity reward = Robolectric.buildActivity( RewardActivity.class, shadowOf( utility ).getNextStartedActivity() ).setup().get();
        assertEquals( Collections.singletonList( "show Tapjoy ja" ), logs( "OfferWall" ) );
        assertTrue( logs( ShadowUtility.TAG ).contains( "CallTapjoyCallback[30]" ) );
        assertTrue( reward.isFinishing() );
    }
}
