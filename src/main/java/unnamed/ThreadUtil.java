/*
 * post queues work on the main thread through a new Handler each time. runAsync hands work to one
 * background thread, so those tasks run one at a time in submission order.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main looper or on a background thread.
 */
public class ThreadUtil {

    private static final ExecutorService background = Executors.newSingleThreadExecutor();

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runAsync(Runnable runnable) {
        background.execute(runnable);
    }
}
