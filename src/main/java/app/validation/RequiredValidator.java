/*
 * Fails null or empty values, supplying a default prompt only when no message was set.
 */
package app.validation;

import android.text.TextUtils;
import android.widget.EditText;

import com.valrelio.skycaddie.R;

public class RequiredValidator extends FieldValidator {

    @Override
    public boolean validate(EditText field, Object value) {
        if (text == null) {
            setText(field.getContext().getString(R.string.msg_please_enter_value));
        }

        // The cast throws ClassCastException for non-String values.
        return !TextUtils.isEmpty((String)value);
    }
}
