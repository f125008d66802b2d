/*
 * Loads a themed drawable by resource id by passing every call straight to DrawableCompatApi21.
 */
package app.compat;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class DrawableCompat {

    static public Drawable getDrawable(Resources resources, int id, Resources.Theme theme) {
        return DrawableCompatApi21.getDrawable(resources, id, theme);
    }
}
