/*
 * Static entry point that sends interpolator and animator requests to one shared
 * AnimationBackendImpl.
 */
package animation;

import android.view.View;

public final class AnimationHelper
{
  private static final AnimationBackend backend = new AnimationBackendImpl();

  public static void setInterpolator(View view) {
    backend.applyInterpolator(view);
  }

  public static AnimatorWrapper createAnimator() {
    return backend.createAnimator();
  }
}
