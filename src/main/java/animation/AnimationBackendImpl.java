/*
 * Implements the animation backend with android.animation classes: createAnimator wraps a
 * ValueAnimator running from 0 to 1, and applyInterpolator reuses one cached interpolator.
 * ValueAnimatorWrapper forwards each AnimatorWrapper call to its Animator. ListenerAdapter and an
 * inline update listener turn platform callbacks into AnimationListener and
 * AnimationUpdateListener calls that receive the wrapper, not the raw Animator.
 */
package animation;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.view.View;

@TargetApi(12)
class AnimationBackendImpl implements AnimationBackend {

  /**
   * Set on the first applyInterpolator call and then shared by every view this backend touches.
   */
  private TimeInterpolator interpolator;

  // Applies the default ValueAnimator interpolator to the view's property animator
  @Override
  public void applyInterpolator(View view)
  {
    if (interpolator == null) {
      // A throwaway ValueAnimator is built only to read its default interpolator, which is then
      // cached.
      interpolator = new ValueAnimator().getInterpolator();
    }
    view.animate().setInterpolator(interpolator);
  }

  @Override
  public AnimatorWrapper createAnimator() {
    return new ValueAnimatorWrapper(ValueAnimator.ofFloat(0.0F, 1.0F));
  }

  static class ValueAnimatorWrapper implements AnimatorWrapper
  {
    final Animator animator;

    public ValueAnimatorWrapper(Animator a) {
      animator = a;
    }

    @Override
    public void addListener(final AnimationListener l)
    {
      // Each call registers a new adapter, so adding the same listener twice delivers every
      // callback twice.
      animator.addListener(new ListenerAdapter(l, this));
    }

    @Override
    public void setTarget(View view)
    {
      animator.setTarget(view);
    }

    @Override
    public void addUpdateListener(final AnimationUpdateListener l)
    {
      // Only ValueAnimator has update callbacks; for any other Animator the listener is not
      // registered.
      if ((animator instanceof ValueAnimator))
        ((ValueAnimator)animator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
          @Override
          public void onAnimationUpdate(ValueAnimator valueAnimator) {
            l.onAnimationUpdate(AnimationBackendImpl.ValueAnimatorWrapper.this);
          }
        });
    }

    @Override
    public void cancel()
    {
      animator.cancel();
    }

    @Override
    public void setDuration(long duration)
    {
      animator.setDuration(duration);
    }

    @Override
    public float getAnimatedFraction() {
      // Wrappers from createAnimator always hold a ValueAnimator, which this cast relies on.
      return ((ValueAnimator)animator).getAnimatedFraction();
    }

    @Override
    public void start()
    {
      animator.start();
    }
  }

  static class ListenerAdapter
    implements Animator.AnimatorListener
  {
    final AnimatorWrapper animation;
    final AnimationListener listener;

    public ListenerAdapter(AnimationListener l, AnimatorWrapper a)
    {
      listener = l;
      animation = a;
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
      listener.onAnimationCancel(this.animation);
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
      listener.onAnimationEnd(this.animation);
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {
      listener.onAnimationRepeat(this.animation);
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
      listener.onAnimationStart(this.animation);
    }
  }
}
