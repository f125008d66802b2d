/*
 * Robolectric tests for the password restore screen against the harness server. Each test opens
 * RestorePasswordActivity, enters a value and clicks restore through request. It then checks the
 * toast text and, on success, the reset the server recorded.
 */
package com.valrelio.mobile.core.app.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.valrelio.skycaddie.R;

import harness.AppHarness;
import standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RestorePasswordActivityTest {

    private RestorePasswordActivity open() {
        return Robolectric.buildActivity(RestorePasswordActivity.class).setup().get();
    }

    /**
     * The user_email field accepts either an email or a username.
     */
    private void request(RestorePasswordActivity screen, String emailOrUsername) {
        ((EditText) screen.findViewById(R.id.user_email)).setText(emailOrUsername);
        screen.findViewById(R.id.button_restore).performClick();
    }

    @Test
    public void theServerSendsTheResetAndItsMessageIsShown() {
        StandInServer server = AppHarness.pointAppAtServer();
        // The count before the request is the index at which the new reset appears, whatever
        // earlier tests left in the list.
        int before = server.getState().passwordResets().size();
        RestorePasswordActivity screen = open();
        request(screen, "basicuser");
        LoginActivityTest.waitForFinish(screen);

        // A username is resolved on the server to that account's email, which receives the reset.
        assertEquals("basic@example.com", server.getState().passwordResets().get(before));
        assertEquals("Instructions to reset your password were sent to basic@example.com", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyInputAsksForAValueAndAnUnknownUserShowsTheServersError() {
        AppHarness.pointAppAtServer();
        RestorePasswordActivity screen = open();
        // Empty input is answered with a toast and no request.
        request(screen, "");
        assertEquals(screen.getString(R.string.please_enter_email_or_username), ShadowToast.getTextOfLatestToast());

        request(screen, "nobody-here");
        // The first toast is the validation one, so the server's answer is the second.
        AppHarness.waitFor(() -> ShadowToast.shownToastCount() == 2, 20000);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("nobody-here"));
        assertFalse(screen.isFinishing());
    }
}
