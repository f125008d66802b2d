/*
 * Requires a non-empty password whose length lies in the inclusive range minLength to maxLength;
 * with 6 and 20, lengths 6 and 20 pass and 5 fails.
 */
package app.validation;

import android.widget.EditText;

import com.valrelio.skycaddie.R;

public class PasswordLengthValidator extends RequiredValidator {
    private final int minLength;
    private final int maxLength;

    public PasswordLengthValidator(int minLength, int maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    @Override
    public boolean validate(EditText field, Object value) {
        if (!super.validate(field, value)) {
            return false;
        }

        // The message is formatted with both bounds and replaces any earlier text.
        setText(field.getContext()
                .getString(R.string.msg_invalid_passwd, minLength, maxLength));

        final String password = (String) value;
        return password.length() >= minLength && password.length() <= maxLength;
    }
}
