/*
 * Checks three field validators on inputs at their edges: the name length cut, the inclusive
 * password limits and their message, and the email presence and form checks.
 */
package app.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import harness.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    @Test
    public void namesPasswordsAndEmailsFollowTheirRules() {
        EditText field = new EditText(AppHarness.context());
        assertTrue(new NameValidator().validate(field, "Ann"));
        // Three letters pass and two fail.
        assertFalse(new NameValidator().validate(field, "Al"));

        PasswordLengthValidator password = new PasswordLengthValidator(4, 50);
        assertTrue(password.validate(field, "abcd"));
        // new String(new char[n]) replaced to 'x' makes n x's. 50 passes and 51 fails, so the
        // upper limit is inclusive.
        assertTrue(password.validate(field, new String(new char[50]).replace('\0', 'x')));
        assertFalse(password.validate(field, new String(new char[51]).replace('\0', 'x')));
        assertEquals("The password must have 4 to 50 characters", password.getText());

        EmailValidator email = new EmailValidator();
        assertFalse(email.validate(field, ""));
        // getText returns the message of the last failed check, so empty input gives the missing
        // value message, not a format one.
        assertEquals("Please enter a value", email.getText());
        assertFalse(email.validate(field, "jo@"));
        assertTrue(email.validate(field, "jo@example.com"));
    }
}
