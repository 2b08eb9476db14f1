/*
 * Helpers that create an Android toast and show it at once, with short or long duration; show()
 * uses the long one.
 */
package app.core;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showShortToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns a fixed string constant; nothing else in this class uses it.
     */
    public static String getPayload() {
        return "ALsY3xNPrOjoIXgb7iFQ6/8WnT1NWdk/vKkYdJk5ENJIQTzFOpu0rjuNUWU+/3bdGk+IXNsQxY8nfGij0LcSBu2wMncIRb1fH6tGlud3uhZLJXr1OzOun8/osj8MyFQZ9OmnkD+P";
    }

    public static void show(Context context, CharSequence text) {
        showLongToast(context, text);
    }

    // Called by StoreActivity beside the other start-up calls; there is nothing to prepare.
    public static void init() {
    }
}
