package app.util3;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.validation.Validator;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Opens this app's page in the system settings (permissions).
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Sets the text of the TextView with the given id under parent; nothing when either is absent.
     */
    public static void setTextSafely(View parent, int id, CharSequence text) {
        View view = parent == null ? null : parent.findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    public static void setVisibilitySafely(View parent, int id, int visibility) {
        View view = parent == null ? null : parent.findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * The field's text once the validator accepts it; otherwise the field shows the validator's
     * message and ValidationException is thrown.
     */
    public static String validateEditText(EditText field, Validator validator) throws ValidationException {
        String value = field.getText().toString();
        if (!validator.validate(field, value)) {
            field.setError(validator.getText());
            field.requestFocus();
            throw new ValidationException(validator.getText());
        }
        return value;
    }
}
