/*
 * TextView that applies TypefaceStyler using its XML attributes and default style, except in the
 * layout editor preview.
 */
package ua.altedor.nabir.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import loading.TypefaceStyler;

public class RobotoTextView extends TextView {

    /**
     * XML inflation constructor; forwards a default style of 0 to the three-argument form, which
     * applies the typeface.
     */
    public RobotoTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            TypefaceStyler.applyStyle(this, context, attrs, defStyle);
        }
    }
}
