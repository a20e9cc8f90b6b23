package net.adways.appdriver.sdk;

import android.content.Context;
import android.util.Log;

/** Stand-in for AppDriver's install tracker (an ad service, not rebuilt here): logs each request. */
public class AppDriverTracker {

    public static void requestAppDriver( Context context, int siteId, String siteKey, int mode ) {
        // No network request is sent; only this log line is written, and the launch test matches
        // it.
        Log.i( "AppDriver", "requestAppDriver " + siteId + " " + siteKey + " " + mode );
    }
}
