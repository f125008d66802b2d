/*
 * Warns that not every hole has a score and lets the user continue the round, delete it, cancel,
 * or, when canMarkAsPractice is set, save it through ScoreSyncHelper.completeScore. The ids and
 * flag arrive as arguments and are copied into fields in onCreate, which also checks that the
 * activity implements ScoreIncompleteListener; continue and delete go to that listener. The
 * buttons live in a custom layout rather than the AlertDialog's own button slots, so each click
 * handler dismisses the dialog itself before acting.
 */
package app.dialog.score;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valrelio.skycaddie.R;

import app.round2.ScoreSyncHelper;

public class ScoreIncompleteDialog extends DialogFragment {
	public static final String TAG = "e";
	private long localScoreId;
	private boolean canMarkAsPractice;
	private long courseId;

	public static ScoreIncompleteDialog newInstance(long localScoreId, long courseId, boolean canMarkAsPractice) {
		ScoreIncompleteDialog f = new ScoreIncompleteDialog();
		Bundle args = new Bundle();
		args.putLong("local score id", localScoreId);
		args.putBoolean("can mark as practice", canMarkAsPractice);
		args.putLong("course_id", courseId);
		f.setArguments(args);
		return f;
	}

	/**
	 * Relies on courseId and localScoreId having been set in onCreate, and tells the listener
	 * nothing.
	 */
	private void saveRound() {
		ScoreSyncHelper.completeScore(getActivity(), courseId, localScoreId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		localScoreId = getArguments().getLong("local score id");
		courseId = getArguments().getLong("course_id");
		canMarkAsPractice = getArguments().getBoolean("can mark as practice");
		if ((getActivity() instanceof ScoreIncompleteListener) == false) {
			throw new IllegalStateException("Hosting activity should implement "
					+ ScoreIncompleteListener.class.getName());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_score_incomplete, null);
		((TextView) contentView.findViewById(R.id.text)).setText(R.string.you_have_not_provided_each_hole);

		final Dialog d = new AlertDialog.Builder(getActivity()).setTitle(R.string.score_incomplete)
				.setView(contentView).setCancelable(true).create();

		contentView.findViewById(R.id.btn_continue_round).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				((ScoreIncompleteListener) getActivity()).onContinueRound();
			}
		});

		contentView.findViewById(R.id.btn_delete_round).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				((ScoreIncompleteListener) getActivity()).onDeleteRound();
			}
		});

		// When the flag is false the save button is neither made visible nor given a listener, so
		// it keeps whatever visibility the layout gives it.
		if (canMarkAsPractice) {
			contentView.findViewById(R.id.btn_save_round).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.btn_save_round).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
					saveRound();
				}
			});
		}

		contentView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only closes; like Back, which setCancelable(true) allows, it leaves the
				// round untouched and calls no listener.
				d.dismiss();
			}
		});

		return d;

	}

	public static interface ScoreIncompleteListener {
		public void onContinueRound();

		public void onDeleteRound();
	}

}
