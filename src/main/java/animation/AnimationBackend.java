/*
 * Contract for applying an interpolator to views and creating animators.
 */
package animation;

import android.view.View;

abstract interface AnimationBackend
{
  public abstract void applyInterpolator(View view);

  public abstract AnimatorWrapper createAnimator();
}
