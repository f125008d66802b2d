package app.validation;

import android.util.Patterns;
import android.widget.EditText;

import com.valrelio.skycaddie.R;

public class EmailValidator extends RequiredValidator {
    @Override
    public boolean validate(EditText field, Object value) {
        if (!super.validate(field, value)) {
            return false;
        }

        setText(field.getContext().getString(R.string.msg_invalid_email));
        return Patterns.EMAIL_ADDRESS.matcher((String) value).matches();
    }
}
