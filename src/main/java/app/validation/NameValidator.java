/*
 * Requires a non-empty value of at least three characters.
 */
package app.validation;

import android.widget.EditText;

import com.valrelio.skycaddie.R;

public class NameValidator extends RequiredValidator {
    @Override
    public boolean validate(EditText field, Object value) {
        if (!super.validate(field, value)) {
            return false;
        }

        // Set after the parent check, so later empty-value failures keep this message too.
        setText(field.getContext().getString(R.string.msg_invalid_name));
        return ((String) value).length() >= 3;
    }
}
