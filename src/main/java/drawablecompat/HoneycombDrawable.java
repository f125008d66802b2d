/*
 * Calls Drawable.jumpToCurrentState directly for DrawableCompat's Honeycomb level, and is marked
 * with TargetApi 11.
 */
package drawablecompat;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;

@TargetApi(11)
class HoneycombDrawable {
    HoneycombDrawable() {
    }

    public static void jumpToCurrentState(Drawable drawable) {
        drawable.jumpToCurrentState();
    }
}
