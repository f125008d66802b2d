/*
 * Shows a non-cancelable notice that back holes have no map, worded differently when quickVue is
 * set; OK asks the hosting ScoreMapActivity to open score entry.
 */
package app.dialog.score;

import android.content.Context;
import android.os.Bundle;

import app.dialog.MessageDialog;
import com.valrelio.mobile.core.app.score.ScoreMapActivity;
import com.valrelio.skycaddie.R;

public class NoBackHoleMapDialog extends MessageDialog {

	public static NoBackHoleMapDialog newInstance(Context context, boolean quickVue) {
		String message;
		// The text is resolved now from the passed context, because the new fragment is not yet
		// attached to an activity.
		if (quickVue) {
			message = context.getString(R.string.no_map_for_back_holes_quickVue);
		}
		else {
			message = context.getString(R.string.no_map_for_back_holes);
		}
		Bundle arguments = new Bundle();
		arguments.putString("arg_message", message);
		NoBackHoleMapDialog d = new NoBackHoleMapDialog();
		d.setArguments(arguments);
		return d;

	}

	@Override
	public boolean shouldBeCancelable() {
		return false;
	}

	@Override
	public String getTitle() {
		return getString(R.string.course);
	}

	@Override
	public void onOk() {
		((ScoreMapActivity) getActivity()).openEnterScore(true);
	}

}
