/*
 * A message dialog that also carries a local score id in its arguments; pressing OK opens the home
 * dashboard and then the round details screen for that score.
 */
package app.round2;

import android.os.Bundle;

import app.dialog.MessageDialog;
import com.valrelio.mobile.core.app.score.RoundDetailsActivity;
import com.valrelio.mobile.core.app.stats.HomeDashboardActivity;

public class NoInternetDialog extends MessageDialog{
	
	public static NoInternetDialog newInstance(long scoreId, String arg_message, String arg_title) {
		NoInternetDialog dialog = new NoInternetDialog();
        Bundle args = new Bundle();
        args.putString("arg_message", arg_message);
        args.putString("arg_title", arg_title);
        // The key must match the one read in onOk, which takes the score id back out of these
        // arguments.
        args.putLong("ARG_LOCAL_SCOREID", scoreId);
        dialog.setArguments(args);
        return dialog;
	 }
	
	@Override
	public void onOk(){
		// The dashboard is launched first, so the round details screen is opened on top of it.
		HomeDashboardActivity.launch(getActivity());
		RoundDetailsActivity.launch(getActivity(), getArguments().getLong("ARG_LOCAL_SCOREID"), true);
	}
}
