/*
 * Lifecycle callbacks for wrapped animations; each receives the AnimatorWrapper that fired, not a
 * platform Animator.
 */
package animation;

public abstract interface AnimationListener
{
  public abstract void onAnimationCancel(AnimatorWrapper animator);

  public abstract void onAnimationEnd(AnimatorWrapper animator);

  public abstract void onAnimationRepeat(AnimatorWrapper animator);

  public abstract void onAnimationStart(AnimatorWrapper animator);
}
