package com.reward;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for a reward network's offer wall (an ad service, not rebuilt here): logs what it is
 * asked and closes at once, reporting the points credited to it. It credits none by itself.
 */
public class OfferWall {

    public interface Listener {
        void onClosed( int points );
    }

    private static int credited = 0;

    /** Points that the user earned on the wall; only tests call this. */
    public static void credit( int points ) {
        credited += points;
    }

    public static void show( Activity activity, String network, String language, Listener listener ) {
        Log.i( "OfferWall", "show " + network + " " + language );
        int points = credited;
        credited = 0;
        listener.onClosed( points );
    }
}
