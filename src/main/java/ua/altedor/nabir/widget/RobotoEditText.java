/*
 * EditText whose typeface is applied by TypefaceStyler from its XML attributes, except in the
 * layout editor preview.
 */
package ua.altedor.nabir.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import loading.TypefaceStyler;

public class RobotoEditText extends EditText {

    public RobotoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            TypefaceStyler.applyStyle(this, context, attrs, 0);
        }
    }
}
