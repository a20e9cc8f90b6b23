package jp.co.tordalix.android.lie;

import android.util.Log;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: takes the calls that Utility makes into the game's native engine and its
 * scripts, and logs each with its arguments under the tag Engine.
 */
@Implements( Utility.class )
public class ShadowUtility extends ShadowNativeActivity {

    public static final String TAG = "Engine";

    /**
     * Arrays.toString adds brackets: log("UtilityRelease") writes UtilityRelease[], the exact text
     * the tests look for.
     */
    private static void log( String call, Object... args ) {
        Log.i( TAG, call + Arrays.toString( args ) );
    }

    @Implementation
    protected static void CallTapjoyCallback( int number ) {
        log( "CallTapjoyCallback", number );
    }

    @Implementation
    public void callSQFunction( String msg, String object, String function, String param ) {
        log( "callSQFunction", msg, object, function, param );
    }

    @Implementation
    public void UtilityRelease() {
        log( "UtilityRelease" );
    }
}
