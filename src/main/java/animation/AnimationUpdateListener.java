/*
 * Per-frame callback receiving the AnimatorWrapper whose value just changed.
 */
package animation;

public interface AnimationUpdateListener
{
	void onAnimationUpdate(AnimatorWrapper animator);

}
