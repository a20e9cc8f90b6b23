package com.flurry.android;

import android.content.Context;

/** Stand-in for Flurry's AppCircle offer catalog (an ad service, not rebuilt here): logs each call. */
public class AppCircle {

    public void openCatalog( Context context, String hook ) {
        // Opens no catalog; it writes only this log line, which a test matches.
        FlurryAgent.log( "openCatalog " + hook );
    }
}
