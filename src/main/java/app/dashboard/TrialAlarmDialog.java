/*
 * Message dialog that greets the user by first name, falling back to the username, and states how
 * many trial days remain. The text is rendered from an HTML string resource whose links can be
 * tapped. The day count travels in the fragment arguments under exp_days.
 */
package app.dashboard;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import app.dialog.MessageDialog;

import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.skycaddie.R;

public class TrialAlarmDialog extends MessageDialog
{

    public static TrialAlarmDialog newInstance(int expDays)
    {
        TrialAlarmDialog dialog = new TrialAlarmDialog();
        Bundle args = new Bundle();
        args.putInt("exp_days", expDays);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public CharSequence getMessage() {

        // Depends on UserSettings being loaded; an empty first name falls back to the username.
        String firstName = UserSettings.getInstance().firstName;

        if (TextUtils.isEmpty(firstName)) {
            firstName = UserSettings.getInstance().username;
        }

        int expDays = getArguments().getInt("exp_days");
        return Html.fromHtml(getActivity().getString(R.string.trial_alarm_html,
                firstName, expDays));
    }

    @Override
    public String getOkText() {
        return getString(R.string._continue);
    }

    @Override
    public String getTitle() {
        return getString(R.string.trial_alarm_title);
    }

    @Override
    public void onStart() {
        super.onStart();

        TextView message = (TextView) getDialog().findViewById(android.R.id.message);
        // Runs after super.onStart so the dialog's message view exists. The movement method makes
        // links in the HTML text respond to taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
