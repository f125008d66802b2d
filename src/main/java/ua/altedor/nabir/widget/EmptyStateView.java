/*
 * Placeholder view that inflates a layout holding an icon and a message, fills them from XML
 * attributes, and lets either be changed later through the setters.
 */
package ua.altedor.nabir.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import resourceids.LayoutIds;
import resourceids.StyleableIds;
import resourceids.ViewIds;

public class EmptyStateView extends FrameLayout {

    private ImageView iconView;
    private TextView messageView;

    /**
     * XML inflation constructor; forwards a default style attribute of 0.
     */
    public EmptyStateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor preview nothing is inflated, so the icon and message views stay
        // null and the setters must not be called there.
        if (isInEditMode())
            return;

        // Inflates with this as the root, so the layout's children sit directly inside the
        // FrameLayout.
        LayoutInflater.from(getContext()).inflate(LayoutIds.emptyStateView, this);

        iconView = findViewById(ViewIds.icon);
        messageView = findViewById(ViewIds.message);

        // The defStyle argument serves as the default style attribute; no default style resource
        // is given.
        final TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.emptyStateView, defStyle, 0);

        Drawable drawable = a.getDrawable(StyleableIds.emptyStateViewIcon);
        CharSequence text = a.getText(StyleableIds.emptyStateViewMessage);

        // Recycled once both values are read; the drawable and text already taken stay usable.
        a.recycle();

        // Missing attributes leave the layout's own icon and message in place.
        if (drawable != null) {
            setIcon(drawable);
        }

        if (!TextUtils.isEmpty(text)) {
            setMessage(text);
        }
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setIcon(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public void setMessage(CharSequence text) {
        messageView.setText(text);
    }
}
