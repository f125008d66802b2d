/*
 * Forwards menu-visibility and user-visible-hint calls to a Fragment through one implementation
 * object that is chosen once, when the class loads. The public static methods only delegate to
 * IMPL. The nested classes build on each other: NoOpImpl ignores both calls, MenuVisibilityImpl
 * adds forwarding of menu visibility, and UserVisibleHintImpl adds forwarding of the hint.
 */
package app.compat.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;

import compat.FeatureSupport;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class FragmentCompat {

    /**
     * The choice depends on FeatureSupport.isEnabled() and is fixed at class initialisation. Both
     * branches extend UserVisibleHintImpl, so either one reaches both Fragment setters through the
     * helper classes.
     */
    static final FragmentImpl IMPL = FeatureSupport.isEnabled()
            ? new Api24Impl() : new Api14Impl();

    interface FragmentImpl {

        void setMenuVisibility(Fragment fragment, boolean visible);

        void setUserVisibleHint(Fragment fragment, boolean visible);
    }

    static class NoOpImpl implements FragmentImpl {

        @Override
        public void setMenuVisibility(Fragment fragment, boolean visible) {
        }

        @Override
        public void setUserVisibleHint(Fragment fragment, boolean visible) {
        }
    }

    static class MenuVisibilityImpl extends NoOpImpl {

        @Override
        public void setMenuVisibility(Fragment fragment, boolean visible) {
            FragmentMenuCompatApi14.setMenuVisibility(fragment, visible);
        }
    }

    static class UserVisibleHintImpl extends MenuVisibilityImpl {

        @Override
        public void setUserVisibleHint(Fragment fragment, boolean visible) {
            FragmentHintCompatApi24.setUserVisibleHint(fragment, visible);
        }
    }

    static class Api14Impl extends UserVisibleHintImpl {

    }

    static class Api24Impl extends Api14Impl {

        @Override
        public void setUserVisibleHint(Fragment fragment, boolean visible) {
            FragmentHintCompatApi24.setUserVisibleHint(fragment, visible);
        }
    }

    public static void setMenuVisibility(Fragment fragment, boolean visible) {
        IMPL.setMenuVisibility(fragment, visible);
    }

    public static void setUserVisibleHint(Fragment fragment, boolean visible) {
        IMPL.setUserVisibleHint(fragment, visible);
    }
}
