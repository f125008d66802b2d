/*
 * Static entry points for screen height, display density and a default colour, each forwarding to
 * one helper object. The helper is a ResourceHelperImpl, which inherits every method from
 * ResourceHelperDelegate, and each of those calls the matching static method on
 * ResourceHelperCompat. The public methods therefore return exactly what ResourceHelperCompat
 * returns, with no caching here. The private interface and empty subclasses only shape that chain.
 */
package app.compat;

import android.content.res.Resources;

public final class ResourceHelper {

    static private final ResourceHelperApi helper;

    static {
        // Runs once when the class loads, before any public method can run, so helper is set by
        // the time those methods read it.
        helper = new ResourceHelperImpl();
    }

    static private abstract class ResourceHelperBase implements ResourceHelperApi {
    }

    static private class ResourceHelperDelegate extends ResourceHelperBase {

        @Override
        public int getScreenHeight(Resources res) {
            return ResourceHelperCompat.getScreenHeight(res);
        }

        @Override
        public int getDisplayDensity(Resources res) {
            return ResourceHelperCompat.getDisplayDensity(res);
        }

        @Override
        public int getDefaultColor(Resources resources) {
            return ResourceHelperCompat.getDefaultColor(resources);
        }
    }

    static private class ResourceHelperImpl extends ResourceHelperDelegate {
    }

    private interface ResourceHelperApi {

        public int getScreenHeight(Resources res);

        public int getDisplayDensity(Resources res);

        public int getDefaultColor(Resources resources);
    }

    public static int getScreenHeight(Resources res) {
        return helper.getScreenHeight(res);
    }

    public static int getDisplayDensity(Resources res) {
        return helper.getDisplayDensity(res);
    }

    public static int getDefaultColor(Resources resources) {
        return helper.getDefaultColor(resources);
    }
}
