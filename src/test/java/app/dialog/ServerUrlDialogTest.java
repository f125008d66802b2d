/*
 * Opens the server-address dialog over the login screen. It checks that saving an empty address
 * restores the default server and shows a prompt, and that the prompt's positive button reopens
 * the dialog. It then checks that a typed host with port becomes an https URI ending in /api4.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.mobile.core.app.authorization.LoginActivity;
import com.valrelio.skycaddie.R;

import harness.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerUrlDialogTest {

    /**
     * Types into the dialog's custom view, presses its positive button and idles the main looper.
     * The save, and any dialog it opens, are then done before the caller looks.
     */
    private static void save(AlertDialog dialog, String address) {
        ((EditText) shadowOf(dialog).getView()).setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEmptyAddressGoesBackToTheDefaultServerAndAsksAgain() {
        AppHarness.pointAppAtServer();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ServerUrlDialog.newInstance().show(screen.getFragmentManager(), ServerUrlDialog.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();

        save(first, "");
        // The empty input is replaced by the default_server_api string, read back through
        // ServerConfig.
        assertEquals(screen.getString(R.string.default_server_api), SkyApp.ServerConfig.getInstance(screen).getServerAddress());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.empty_url_input), shadowOf(prompt).getMessage().toString());

        // "Change" opens the address dialog again.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // A different dialog object shows that the address dialog was opened anew rather than the
        // first one reused.
        assertNotSame(first, again);
        save(again, "golf.example.test:9443");
        // The saved host and port come back with an https scheme and the /api4 path.
        assertEquals("https://golf.example.test:9443/api4", SkyApp.getInstance().getServerUri(true).toString());
    }
}
