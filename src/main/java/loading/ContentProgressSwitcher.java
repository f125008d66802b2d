/*
 * Cross-fades between a progress view and a content view, either of which may be null. The
 * constructor hides the view that is not the initial state by setting its alpha to 0. setState
 * fades both views over the platform's short animation time and marks the faded-out view GONE when
 * its fade ends. The text setters need a progress view that contains the ViewIds.progressTextId
 * child, and subclasses can override onStateChanged to react to each transition.
 */
package loading;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import resourceids.ViewIds;

public class ContentProgressSwitcher
{
	public enum ViewState
	{
		PROGRESS,
		CONTENT
	}

	private Context context;
	private View progressView;
	private TextView progressText;
	private View contentView;
	private ViewState state;

	public ContentProgressSwitcher(Context context, View progressView, View contentView)
	{
		this(context, progressView, contentView, ViewState.CONTENT);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ContentProgressSwitcher(Context context, View progressView, View contentView, ViewState initialState)
	{
		if (context == null)
		{
			throw new NullPointerException("context");
		}
		this.context = context;

		this.progressView = progressView;
		if (progressView != null)
		{
			// progressText stays null when there is no progress view or the view lacks that child,
			// and every text setter then throws through ensureProgressText.
			progressText = (TextView) progressView.findViewById(ViewIds.progressTextId);
		}
		this.contentView = contentView;

		// Only alpha changes here and visibility is left as it was. The hidden view can still take
		// up layout space until the first setState.
		if (initialState == ViewState.PROGRESS && contentView != null)
		{
			contentView.setAlpha(0f);
		}
		else if (initialState == ViewState.CONTENT && progressView != null)
		{
			progressView.setAlpha(0f);
		}
		state = initialState;
	}

	private void ensureProgressText()
	{
		if (progressText == null)
		{
			throw new IllegalStateException("Progress part wasn't passed into constructor.");
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void reset()
	{
		// Cancelling stops a running fade from moving alpha again after it is reset to 1. The
		// state field is not touched, so a later setState to the same state returns early.
		progressView.animate().cancel();
		progressView.clearAnimation();
		progressView.setVisibility(View.GONE);
		progressView.setAlpha(1);
	}

	protected void onStateChanged(ViewState state)
	{
	}

	public void setProgressText(int resId)
	{
		ensureProgressText();
		progressText.setText(resId);
	}

	public void setTextById(int viewId, int resId)
	{
		ensureProgressText();
		((TextView) progressView.findViewById(viewId)).setText(resId);
	}

	public void setProgressText(CharSequence text)
	{
		ensureProgressText();
		progressText.setText(text);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void setState(final ViewState newState)
	{
		// Returning on an unchanged state avoids restarting both fades and skips onStateChanged.
		if (state == newState)
		{
			return;
		}
		state = newState;

		final boolean isProgress = (newState == ViewState.PROGRESS);
		int shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

		if (progressView != null)
		{
			// The view is made VISIBLE first because a GONE view would not draw its fade-in. For
			// example, switching to PROGRESS fades progress to 1 and content to 0, and content
			// then becomes GONE.
			progressView.setVisibility(View.VISIBLE);
			progressView.animate()
					.setDuration(shortAnimTime)
					.alpha(isProgress ? 1 : 0)
					.setListener(new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							progressView.setVisibility(isProgress ? View.VISIBLE : View.GONE);
						}
					});
		}

		if (contentView != null)
		{
			contentView.setVisibility(View.VISIBLE);
			contentView.animate()
					.setDuration(shortAnimTime)
					.alpha(isProgress ? 0 : 1)
					.setListener(new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							contentView.setVisibility(isProgress ? View.GONE : View.VISIBLE);
						}
					});
		}

		// This runs as soon as the fades start, not when they finish.
		onStateChanged(this.state);
	}

}
