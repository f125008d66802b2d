/*
 * Calls the API 21 Resources.getDrawable overload that applies the given theme, and is marked
 * TargetApi 21.
 */
package app.compat;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

@TargetApi(21)
class DrawableCompatApi21 {

    static public Drawable getDrawable(Resources resources, int id, Resources.Theme theme) {
        return resources.getDrawable(id, theme);
    }
}
