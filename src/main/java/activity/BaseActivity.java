package activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import app.util3.ValidationException;
import app.util3.ViewUtils;
import app.validation.Validator;

/**
 * A ContentActivity for the screens without the side drawer, with the field and navigation
 * helpers they share.
 */
public abstract class BaseActivity extends ContentActivity
{
    public final String logTag = getClass().getSimpleName();
    protected final String TAG = logTag;

    /**
     * The text of the TextView (or EditText) with the given id.
     */
    protected String getTextById(int id)
    {
        return ((TextView) findViewById(id)).getText().toString();
    }

    /**
     * The text of the EditText with the given id, once the validator accepts it.
     *
     * @throws ValidationException when the validator rejects the text; the field shows the error
     */
    protected String getValidatedTextById(int id, Validator validator) throws ValidationException
    {
        return ViewUtils.validateEditText((EditText) findViewById(id), validator);
    }

    protected void startForResult(Class<? extends Activity> activityClass, int requestCode)
    {
        startActivityForResult(new Intent(this, activityClass), requestCode);
    }
}
