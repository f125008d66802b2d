/*
 * Asks whether the current hole is finished and reports the answer to two hosts: the activity,
 * which must implement HoleFinishedListener, and the parent fragment, which must implement
 * HoleDialogHost, supplies the hole index and hears about cancellation. Yes, or 90 seconds (90000
 * ms) without an answer, calls onHoleFinished; No or cancelling the dialog calls
 * onFinishCancelled. The timeout is posted in onStart and removed in onStop, so it only counts
 * while the dialog is started and restarts from zero each time it starts again.
 */
package app.dialog.score;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.valrelio.skycaddie.R;

public class HoleFinishedDialog extends DialogFragment {
	public static final String TAG = "c";

	public final Handler handler = new Handler();
	// Confirms the hole as finished when the dialog stays unanswered
	private final Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			((HoleFinishedListener) getActivity()).onHoleFinished(((HoleDialogHost) getParentFragment())
					.getHoleIndex());
			HoleFinishedDialog.this.dismiss();
		}
	};

	public static HoleFinishedDialog newInstance(int holeIndex) {
		HoleFinishedDialog holeFinishedDialog = new HoleFinishedDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("current hole index", holeIndex);
		holeFinishedDialog.setArguments(bundle);
		return holeFinishedDialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checking at attach turns a wrong host into a clear error here instead of a
		// ClassCastException later in a click or in the timeout.
		if ((getActivity() instanceof HoleFinishedListener) == false) {
			throw new IllegalStateException("Hosting activity should implement " + HoleFinishedListener.class.getName());
		}
		if ((getParentFragment() instanceof HoleDialogHost) == false) {
			throw new IllegalStateException("Parent fragment should implement " + HoleDialogHost.class.getName());
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		((HoleDialogHost) getParentFragment()).onFinishCancelled();
	}

	@Override
	public Dialog onCreateDialog(Bundle bundle) {
		int holeIndex = getArguments().getInt("current hole index");
		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.finished_with_hole_template, holeIndex))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						((HoleFinishedListener) getActivity()).onHoleFinished(((HoleDialogHost) getParentFragment())
								.getHoleIndex());
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Routes No through the same path as a cancel, so the parent hears
						// onFinishCancelled either way.
						onCancel(dialog);
					}
				}).create();
	}

	@Override
	public void onStart() {
		super.onStart();
		handler.postDelayed(timeoutTask, 90000L);
	}

	@Override
	public void onStop() {
		super.onStop();
		handler.removeCallbacks(timeoutTask);
	}

	public static interface HoleFinishedListener {
		public void onHoleFinished(int holeIndex);
	}

	public static interface HoleDialogHost {
		public int getHoleIndex();

		public void onFinishCancelled();
	}

}
