/*
 * Declares, as abstract methods, what a concrete subclass must supply: script callbacks, a script
 * call that returns an int, and opening a browser. Only LOGI has a body, which writes an info line
 * to Logcat under the tag EmoActivity.
 */
package jp.co.tordalix.android.lie;

import android.app.NativeActivity;
import android.util.Log;

/**
 * The NativeActivity that hosts the game's native engine (the library named by the
 * android.app.lib_name meta-data); the engine calls back through these methods.
 */
public abstract class EmoActivity extends NativeActivity {

    public void LOGI( String msg ) {
        Log.i( "EmoActivity", msg );
    }

    public abstract void callback( String msg, String object, String message01, String message02 );

    public abstract void callSQFunction( String msg, String object, String function, String param );

    public abstract int callSQFunction_Int_Void( String msg, String object );

    public abstract void openBrowser( String param );
}
