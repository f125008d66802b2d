package com.valrelio.mobile.core.app.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.valrelio.mobile.core.app.settings.SettingsTest;
import com.valrelio.mobile.core.app.stats.HomeDashboardActivity;
import com.valrelio.skycaddie.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.preferences.AppPreferences;
import harness.AppHarness;
import standin.State;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @After
    public void finishBackgroundWork() {
        // Hands any background work still running to AppHarness to finish after each test.
        AppHarness.finishBackgroundWork();
    }

    private static HelpActivity openHelp() {
        HomeDashboardActivity home = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();
        // Uses SettingsTest's drawer helper to get the intent the dashboard starts, then checks
        // that it targets HelpActivity before building the screen from it.
        Intent intent = SettingsTest.openFromDrawer(home, R.id.mi_help);
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    }

    private static void sendFeedback(HelpActivity help, String text) {
        help.findViewById(R.id.button_report_issue).performClick();
        // Runs the main looper so the feedback dialog fragment is added before it is looked up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment feedback = (DialogFragment) help.getFragmentManager().findFragmentByTag("feedback");
        ((EditText) feedback.getDialog().findViewById(R.id.text_feedback)).setText(text);
        feedback.getDialog().findViewById(R.id.btn_send).performClick();
    }

    private static String sentAlert(HelpActivity help) {
        DialogFragment alert = (DialogFragment) help.getFragmentManager().findFragmentByTag("alert_submitted");
        return ((TextView) alert.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void feedbackArrivesAtTheServerWithTheDeviceReportAndIsConfirmed() throws Exception {
        AppHarness.signIn("golfer");
        State state = AppHarness.server().getState();
        int golfer = state.findUserId("golfer");
        // Counted before sending, so reports.get(before) is this test's report even when older
        // reports exist.
        int before = state.logReports(golfer).size();
        HelpActivity help = openHelp();

        sendFeedback(help, "The map froze on hole 7");
        AppHarness.waitFor(() -> help.getFragmentManager().findFragmentByTag("alert_submitted") != null, 10000);
        assertEquals(help.getString(R.string.alert_report_sent), sentAlert(help));
        List<JSONObject> reports = state.logReports(golfer);
        assertEquals(before + 1, reports.size());
        assertEquals("The map froze on hole 7", reports.get(before).getString("note"));
        // The log part carries the signed-in user's name on a line of its own.
        assertTrue(reports.get(before).getString("log").contains("User: golfer\n"));

        // an empty text is sent as it is: the report carries the device part only
        help.getFragmentManager().beginTransaction().remove(help.getFragmentManager().findFragmentByTag("alert_submitted")).commitNow();
        sendFeedback(help, "");
        AppHarness.waitFor(() -> help.getFragmentManager().findFragmentByTag("alert_submitted") != null, 10000);
        reports = state.logReports(golfer);
        assertEquals(before + 2, reports.size());
        assertEquals("", reports.get(before + 1).getString("note"));
    }

    @Test
    public void aFailedSendShowsTheError() throws Exception {
        AppHarness.signIn("golfer");
        HelpActivity help = openHelp();
        // the server is out of reach
        AppPreferences.getPreferences(help).edit().putString("server_address", "127.0.0.1:9").commit();
        AppHarness.forgetServerConfig();

        sendFeedback(help, "Lost my scores");
        AppHarness.waitFor(() -> ShadowToast.getLatestToast() != null, 20000);
        assertEquals("Error during send report", ShadowToast.getTextOfLatestToast());
        // A failed send leaves no confirmation dialog.
        assertEquals(null, help.getFragmentManager().findFragmentByTag("alert_submitted"));

        // sent as the screen closes: no progress was shown, and the error still is
        ShadowToast.reset();
        help.finish();
        // Calling onFeedbackSubmitted directly after finish() covers a send that starts while the
        // screen is closing.
        help.onFeedbackSubmitted("Lost my scores again");
        AppHarness.waitFor(() -> ShadowToast.getLatestToast() != null, 20000);
        assertEquals("Error during send report", ShadowToast.getTextOfLatestToast());
    }
}
