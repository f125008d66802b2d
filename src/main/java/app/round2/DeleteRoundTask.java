/*
 * Builds on ScoreSyncTask. Before running, it switches the given view to its progress state;
 * afterwards it opens the home dashboard. The dashboard gets the round-deleted success text only
 * when the result is true; otherwise it receives a null message.
 */
package app.round2;

import android.app.Activity;

import app.database.ScoreSyncTask;
import loading.ContentProgressSwitcher;
import com.valrelio.mobile.core.app.stats.HomeDashboardActivity;
import com.valrelio.skycaddie.R;

public class DeleteRoundTask extends ScoreSyncTask {

    private Activity activity;
    private ContentProgressSwitcher progressView;

    public DeleteRoundTask(Activity activity, ContentProgressSwitcher progressView) {
        super(activity);
        this.activity = activity;
        this.progressView = progressView;
    }

    @Override
    protected void onPreExecute() {
        progressView.setState(ContentProgressSwitcher.ViewState.PROGRESS);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        String msg = null;
        if(result) {
            msg = activity.getString(R.string.round_delete_success);
        }
        HomeDashboardActivity.launchWithMessage(activity, msg);
    }

}
