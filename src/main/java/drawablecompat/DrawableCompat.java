/*
 * Routes drawable operations through one shared implementation object, IMPL, which is chosen once
 * when the class loads and is always an Api23Impl, so each public static method forwards straight
 * to that instance. The implementation classes form an inheritance chain in which each level
 * overrides only some of the interface methods. HoneycombImpl supplies jumpToCurrentState through
 * HoneycombDrawable. Api17Impl adds auto-mirroring and alpha. Api21Impl adds tint, hotspot, theme,
 * color filter and inflate. Api23Impl adds wrap and layout direction. Every level except
 * HoneycombImpl forwards to the support library's DrawableCompat method of the same name, and no
 * state is held beyond IMPL.
 */
package drawablecompat;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DrawableCompat {
    /**
     * Fixed to Api23Impl, with no branching on the platform version, so the levels below it matter
     * only as sources of inherited method bodies. A replacement must be a concrete subclass that
     * ends up supplying every interface method.
     */
    static final DrawableImpl IMPL = new Api23Impl();

    /**
     * The contract the whole chain fills in. Because every level below Api23Impl is abstract, a
     * method added here must be implemented somewhere on the path down to Api23Impl, or that class
     * stops compiling.
     */
    interface DrawableImpl {
        void applyTheme(Drawable drawable, Resources.Theme theme);

        boolean canApplyTheme(Drawable drawable);

        void jumpToCurrentState(Drawable drawable);

        int getAlpha(Drawable drawable);

        ColorFilter getColorFilter(Drawable drawable);

        int getLayoutDirection(Drawable drawable);

        void inflate(Drawable drawable, Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme) throws IOException, XmlPullParserException;

        boolean isAutoMirrored(Drawable drawable);

        void setAutoMirrored(Drawable drawable, boolean mirrored);

        void setHotspot(Drawable drawable, float x, float y);

        void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom);

        boolean setLayoutDirection(Drawable drawable, int layoutDirection);

        void setTint(Drawable drawable, int tint);

        void setTintList(Drawable drawable, ColorStateList colorStateList);

        void setTintMode(Drawable drawable, PorterDuff.Mode mode);

        Drawable wrap(Drawable drawable);
    }

    /**
     * Root of the chain; it adds no behaviour, so every interface method still has to come from a
     * subclass.
     */
    static abstract class BaseImpl implements DrawableImpl {
        BaseImpl() {
        }
    }

    /**
     * Supplies jumpToCurrentState by calling the drawable through HoneycombDrawable rather than
     * through the support library.
     */
    static abstract class HoneycombImpl extends BaseImpl {
        HoneycombImpl() {
        }

        @Override // drawablecompat.DrawableCompat.DrawableImpl
        public void jumpToCurrentState(Drawable drawable) {
            HoneycombDrawable.jumpToCurrentState(drawable);
        }
    }

    /**
     * Has only a constructor; it passes the inherited jumpToCurrentState down to Api17Impl
     * unchanged.
     */
    static abstract class HoneycombMr1Impl extends HoneycombImpl {
        HoneycombMr1Impl() {
        }
    }

    /**
     * Adds auto-mirroring and alpha, each handed unchanged to the support-library helper of the
     * same name.
     */
    static abstract class Api17Impl extends HoneycombMr1Impl {
        Api17Impl() {
        }

        @Override // drawablecompat.DrawableCompat.DrawableImpl
        public void setAutoMirrored(Drawable drawable, boolean mirrored) {
            android.support.v4.graphics.drawable.DrawableCompat.setAutoMirrored(drawable, mirrored);
        }

        @Override // drawablecompat.DrawableCompat.DrawableImpl
        public boolean isAutoMirrored(Drawable drawable) {
            return android.support.v4.graphics.drawable.DrawableCompat.isAutoMirrored(drawable);
        }

        @Override // drawablecompat.DrawableCompat.DrawableImpl
        public int getAlpha(Drawable drawable) {
            return android.support.v4.graphics.drawable.DrawableCompat.getAlpha(drawable);
        }
    }

    /**
     * Adds theme, hotspot, tint, color filter and inflate forwarding. Its inflate lets the
     * parser's IOException and XmlPullParserException propagate to whoever called
     * DrawableCompat.inflate.
     */
    static abstract class Api21Impl extends Api17Impl {
        Api21Impl() {
        }

        @Override // drawablecompat.DrawableCompat.DrawableImpl
        public boolean canApplyTheme(Drawable drawable) {
            return android.support.v4.graphics.drawable.DrawableCompat.canApplyTheme(drawable);
        }

        @Override // drawablecompat.DrawableCompat.DrawableImpl
        public void setHotspot(Drawable drawable, float x, float y) {
            android.support.v4.graphics.drawable.DrawableCompat.setHotspot(drawable, x, y);
        }

        @Override // drawablecompat.DrawableCompat.DrawableImpl
        public void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
            android.support.v4.graphics.drawable.DrawableCompat.setHotspotBounds(drawable, left, top, right, bottom);
        }

        @Override // drawablecompat.DrawableCompat.DrawableImpl
        public void setTint(Drawable drawable, int tint) {
            android.support.v4.graphics.drawable.DrawableCompat.setTint(drawable, tint);
        }

        @Override // drawablecompat.DrawableCompat.DrawableImpl
        public void setTintList(Drawable drawable, ColorStateList colorStateList) {
            android.support.v4.graphics.drawable.DrawableCompat.setTintList(drawable, colorStateList);
        }

        @Override // drawablecompat.DrawableCompat.DrawableImpl
        public void setTintMode(Drawable drawable, PorterDuff.Mode mode) {
            android.support.v4.graphics.drawable.DrawableCompat.setTintMode(drawable, mode);
        }

        @Override // drawablecompat.DrawableCompat.DrawableImpl
        public void applyTheme(Drawable drawable, Resources.Theme theme) {
            android.support.v4.graphics.drawable.DrawableCompat.applyTheme(drawable, theme);
        }

        @Override // drawablecompat.DrawableCompat.DrawableImpl
        public ColorFilter getColorFilter(Drawable drawable) {
            return android.support.v4.graphics.drawable.DrawableCompat.getColorFilter(drawable);
        }

        @Override // drawablecompat.DrawableCompat.DrawableImpl
        public void inflate(Drawable drawable, Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme) throws IOException, XmlPullParserException {
            android.support.v4.graphics.drawable.DrawableCompat.inflate(drawable, resources, xmlPullParser, attributeSet, theme);
        }
    }

    /**
     * The only concrete level and the one held in IMPL; it completes the interface with wrap and
     * the layout-direction pair.
     */
    static class Api23Impl extends Api21Impl {
        Api23Impl() {
        }

        @Override // drawablecompat.DrawableCompat.DrawableImpl
        public Drawable wrap(Drawable drawable) {
            // Returns the same instance it was given and creates no wrapper, so changing the tint
            // of the result changes the caller's original drawable.
            return drawable;
        }

        @Override // drawablecompat.DrawableCompat.DrawableImpl
        public boolean setLayoutDirection(Drawable drawable, int layoutDirection) {
            return android.support.v4.graphics.drawable.DrawableCompat.setLayoutDirection(drawable, layoutDirection);
        }

        @Override // drawablecompat.DrawableCompat.DrawableImpl
        public int getLayoutDirection(Drawable drawable) {
            return android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(drawable);
        }
    }

    /**
     * The boolean is whatever the support-library call made by Api23Impl returns.
     */
    public static boolean setLayoutDirection(Drawable drawable, int layoutDirection) {
        return IMPL.setLayoutDirection(drawable, layoutDirection);
    }

    public static int getLayoutDirection(Drawable drawable) {
        return IMPL.getLayoutDirection(drawable);
    }

    public static boolean isAutoMirrored(Drawable drawable) {
        return IMPL.isAutoMirrored(drawable);
    }

    public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
        IMPL.setAutoMirrored(drawable, mirrored);
    }

    public static void setHotspot(Drawable drawable, float x, float y) {
        IMPL.setHotspot(drawable, x, y);
    }

    public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
        IMPL.setHotspotBounds(drawable, left, top, right, bottom);
    }

    public static void applyTheme(Drawable drawable, Resources.Theme theme) {
        IMPL.applyTheme(drawable, theme);
    }

    public static boolean canApplyTheme(Drawable drawable) {
        return IMPL.canApplyTheme(drawable);
    }

    public static int getAlpha(Drawable drawable) {
        return IMPL.getAlpha(drawable);
    }

    public static ColorFilter getColorFilter(Drawable drawable) {
        return IMPL.getColorFilter(drawable);
    }

    public static void inflate(Drawable drawable, Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme) throws IOException, XmlPullParserException {
        IMPL.inflate(drawable, resources, xmlPullParser, attributeSet, theme);
    }

    /**
     * Unlike the other entry points, this one reaches the drawable through HoneycombDrawable
     * instead of the support-library class.
     */
    public static void jumpToCurrentState(Drawable drawable) {
        IMPL.jumpToCurrentState(drawable);
    }

    public static void setTint(Drawable drawable, int tint) {
        IMPL.setTint(drawable, tint);
    }

    public static void setTintList(Drawable drawable, ColorStateList colorStateList) {
        IMPL.setTintList(drawable, colorStateList);
    }

    public static void setTintMode(Drawable drawable, PorterDuff.Mode mode) {
        IMPL.setTintMode(drawable, mode);
    }

    /**
     * Because IMPL returns its argument, the result here is the argument itself.
     */
    public static Drawable wrap(Drawable drawable) {
        return IMPL.wrap(drawable);
    }

    /**
     * Removes exactly one DrawableWrapper layer, so a wrapper inside a wrapper comes back still
     * wrapped. Non-wrappers and null are returned as they are. The cast to T is unchecked, so
     * asking for the wrong subtype fails with ClassCastException at the caller's assignment rather
     * than here.
     */
    public static <T extends Drawable> T unwrap(Drawable drawable) {
        return drawable instanceof DrawableWrapper ? (T) ((DrawableWrapper) drawable).getWrappedDrawable() : (T) drawable;
    }
}
