/*
 * A short-lived screen with no layout of its own: it opens the offer wall as it is created and
 * closes itself once the wall reports back.
 */
package jp.co.tordalix.android.lie;

import android.app.Activity;
import android.os.Bundle;

import com.reward.OfferWall;

/**
 * The reward screen that Utility.CallReward opens: shows the offer wall of the network
 * named by the extra RewardType, in Utility.language, and hands the points earned there to the game.
 */
public class RewardActivity extends Activity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        String type = getIntent().getStringExtra( "RewardType" );

        OfferWall.show( this, type, Utility.language, new OfferWall.Listener() {
            @Override
            public void onClosed( int points ) {
                // Zero points skip the game callback, but the activity finishes either way.
                if ( points > 0 ) {
                    Utility.CallTapjoyCallback( points );
                }
                finish();
            }
        });
    }
}
