/*
 * Forwards warning, debug and info messages straight to android.util.Log under the caller's tag.
 */
package unnamed;

import android.util.Log;

/**
 * The sdk's log, on android.util.Log.
 */
public class SdkLog {

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
