package app.util3;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class CacheSizing {

    private CacheSizing() {
    }

    /**
     * The longer side of the screen in pixels: the size to which full-screen images are scaled.
     */
    public static int defaultCacheSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
