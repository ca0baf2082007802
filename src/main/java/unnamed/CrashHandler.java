/*
 * Chains into the uncaught-exception path. It remembers whichever default handler existed when it
 * was built, logs each crash with the activity's class name and the thread's name, and then passes
 * the same thread and throwable on.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;

/**
 * Logs every uncaught exception with the activity it was installed from, then hands it to the
 * handler that was the default before this one.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Activity activity;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Activity activity) {
        this.activity = activity;
        // Read at construction, so it must be built before being set as the default; with no
        // earlier handler, crashes are only logged.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("[CrashHandler]", "Uncaught exception in " + activity.getLocalClassName() + " on " + thread.getName(), throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
