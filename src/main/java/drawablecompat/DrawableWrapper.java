/*
 * Lets DrawableCompat.unwrap reach the drawable held inside a wrapping drawable.
 */
package drawablecompat;

import android.graphics.drawable.Drawable;

public interface DrawableWrapper {
    Drawable getWrappedDrawable();

    void setWrappedDrawable(Drawable drawable);
}
