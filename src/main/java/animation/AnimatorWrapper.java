/*
 * Platform-neutral animator handle: configure target, duration and listeners, then start or
 * cancel; progress comes from getAnimatedFraction.
 */
package animation;

import android.view.View;

public abstract interface AnimatorWrapper
{
	abstract void addListener(AnimationListener listener);

	abstract void setTarget(View view);

	abstract void addUpdateListener(AnimationUpdateListener listener);

	abstract void cancel();

	abstract void setDuration(long duration);

	abstract float getAnimatedFraction();

	abstract void start();
}
