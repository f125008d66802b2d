/*
 * Confirms leaving the current screen: the confirm action dismisses this dialog and opens the home
 * dashboard, while the buttons read cancel and exit under a message asking for confirmation.
 */
package app.dialog.score;

import android.content.DialogInterface;

import app.dialog.ConfirmDialog;
import com.valrelio.mobile.core.app.stats.HomeDashboardActivity;
import com.valrelio.skycaddie.R;

public class ExitConfirmDialog extends ConfirmDialog {
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getNegativeButtonText() {
		return getActivity().getString(R.string.cancel);
	}

	@Override
	public String getPositiveButtonText() {
		return getActivity().getString(R.string.exit);
	}

	@Override
	public void onConfirm() {
		// Dismissed first, while getActivity() still returns the host that the launch below needs.
		dismiss();
		HomeDashboardActivity.launch(getActivity());
	}

	@Override
	public String getMessage() {
		return getActivity().getString(R.string.message_confirm_exit);
	}

}
