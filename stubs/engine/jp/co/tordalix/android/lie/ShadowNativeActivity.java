package jp.co.tordalix.android.lie;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Engine stand-in: the game's native engine library is not rebuilt, so NativeActivity starts
 * here without loading it (its onCreate runs Activity.onCreate alone).
 */
@Implements( NativeActivity.class )
public class ShadowNativeActivity extends ShadowActivity {

    @Implementation
    protected void onCreate( Bundle savedInstanceState ) {
        // Unlike the real onCreate, this one gives native code no window surface and no input
        // queue.
        reflector( ActivityReflector.class, realActivity ).onCreate( savedInstanceState );
    }

    @ForType( Activity.class )
    interface ActivityReflector {
        @Direct
        void onCreate( Bundle savedInstanceState );
    }
}
