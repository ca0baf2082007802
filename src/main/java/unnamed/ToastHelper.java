/*
 * Static helper that builds a toast on the given activity and shows it at once.
 */
package unnamed;

import android.app.Activity;
import android.widget.Toast;

public class ToastHelper {
    /**
     * Shows text as a toast for duration (Toast.LENGTH_SHORT or LENGTH_LONG). kind tells the
     * callers' messages apart and does not change the toast.
     */
    public static void showToast(Activity activity, CharSequence text, int duration, int kind) {
        Toast.makeText(activity, text, duration).show();
    }
}
