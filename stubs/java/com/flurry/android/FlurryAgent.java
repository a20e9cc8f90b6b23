package com.flurry.android;

import android.content.Context;
import android.util.Log;

/** Stand-in for Flurry's analytics agent (an analytics service, not rebuilt here): logs each call. */
public class FlurryAgent {

    static void log( String call ) {
        Log.i( "Flurry", call );
    }

    public static void setCatalogIntentName( String name ) {
        log( "setCatalogIntentName " + name );
    }

    public static void enableAppCircle() {
        log( "enableAppCircle" );
    }

    public static void setUserId( String userId ) {
        log( "setUserId " + userId );
    }

    /**
     * Starts no real session and sends nothing; two calls log two lines, so the one-session test
     * checks the caller.
     */
    public static void onStartSession( Context context, String apiKey ) {
        log( "onStartSession " + apiKey );
    }

    public static void onEndSession( Context context ) {
        log( "onEndSession" );
    }

    public static AppCircle getAppCircle() {
        return new AppCircle();
    }
}
