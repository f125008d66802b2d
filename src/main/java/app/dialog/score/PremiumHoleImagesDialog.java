/*
 * Tells the user that hole images need a premium upgrade and offers two ways on: Yes opens the
 * upgrade screen, No opens score entry for the given round and hole in place of the current
 * screen. The round and hole travel as parcelables in the arguments and are read back when the
 * dialog is built.
 */
package app.dialog.score;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valrelio.mobile.core.app.PremiumUpgradeActivity;
import com.valrelio.mobile.core.app.score.EnterScoreActivity;
import com.valrelio.mobile.core.entities.Hole;
import com.valrelio.mobile.core.entities.Round;
import com.valrelio.skycaddie.R;

public class PremiumHoleImagesDialog extends DialogFragment {
	public static final String TAG = "a";

	public static PremiumHoleImagesDialog newInstance(long localId, Round score, Hole hole) {
		PremiumHoleImagesDialog f = new PremiumHoleImagesDialog();
		Bundle args = new Bundle();
		args.putLong("score_id", localId);
		args.putParcelable("score", score);
		args.putParcelable("hole", hole);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Hole hole = getArguments().getParcelable("hole");
		final Round score = getArguments().getParcelable("score");

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dlg_hole_images_premium)
				.setMessage(R.string.msg_hole_images_premium)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						PremiumUpgradeActivity.launch(getActivity());
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Finishing the current activity after the launch means Back from score
						// entry does not return to it.
						Activity context = getActivity();
						EnterScoreActivity.launch(context, score, hole, false, false);
						context.finish();
					}
				})
				.create();

	}
}
