/*
 * Checks a field's value and exposes its message text.
 */
package app.validation;

import android.widget.EditText;

public interface Validator {
    boolean validate(EditText field, Object value);

    String getText();
}
