/*
 * Gives the other tests their entry point. launch builds whatever activity the manifest's launcher
 * intent resolves to, so tests never name that class themselves. start only checks that the whole
 * lifecycle runs without throwing.
 */
package jp.co.tordalix.android.lie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the app on Robolectric as Android does, launching the activity that the
 * manifest names MAIN/LAUNCHER (created, started, resumed), then destroying it.
 * mvn test -Dtest=Start -Drobolectric.logging=stdout
 */
@RunWith( RobolectricTestRunner.class )
public class Start {

    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() );
        Class<? extends Activity> launcher = Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class );
        // setup takes the activity through create, start and resume, so callers get a controller
        // that holds a running activity.
        return Robolectric.buildActivity( launcher, intent ).setup();
    }

    @Test
    public void start() throws ClassNotFoundException {
        launch().pause().stop().destroy();
    }
}
