/*
 * Presents a request to the user either as a dialog or as a bar at the bottom of the activity. The
 * bar is a view added to the activity's content frame. The field bar tracks the bar currently
 * shown, so a new request or a timeout removes only that one. The button action, and the dialog's
 * cancel button, report back through the request's listener.
 */
package app.dispatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.request.ParcelableRequest;

/**
 * Shows a request's message to the user: its name is the text, its description the button label,
 * its code the button icon. The button hands the request's extra to the listener's onSuccess.
 * As a dialog (modal) it stays until answered; otherwise it is a bar at the bottom of the
 * activity that hides after the request's timeout.
 */
public class ActionListener {
    private final Activity activity;
    private final boolean modal;
    /**
     * Null when no bar is shown; at most one bar is kept at a time.
     */
    private View bar;

    public ActionListener(Activity activity) {
        this(activity, false);
    }

    public ActionListener(Activity activity, boolean modal) {
        this.activity = activity;
        this.modal = modal;
    }

    public void handle(final ParcelableRequest request) {
        // Nothing is shown over an activity that is already finishing.
        if (activity.isFinishing()) {
            return;
        }
        if (modal) {
            showDialog(request);
        } else {
            showBar(request);
        }
    }

    private void showDialog(final ParcelableRequest request) {
        // The dialog can be cancelled with back or a touch outside; that calls neither onSuccess
        // nor onFailure.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(request.getName())
                .setCancelable(true);
        if (request.getDescription() != null) {
            // A positive code is used as a drawable resource id for the icon.
            if (request.getCode() > 0) {
                builder.setIcon(request.getCode());
            }
            builder.setPositiveButton(request.getDescription(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (request.getListener() != null) {
                        request.getListener().onSuccess(request.getExtra());
                    }
                }
            });
            // Only the dialog reports onFailure; the bar has no negative action.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (request.getListener() != null) {
                        request.getListener().onFailure(request.getExtra());
                    }
                }
            });
        } else {
            // Without a description the dialog has just an OK button, and no listener is called.
            builder.setPositiveButton(android.R.string.ok, null);
        }
        builder.show();
    }

    private void showBar(final ParcelableRequest request) {
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Removes any earlier bar first, so a new request replaces it instead of stacking.
        hideBar(content);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundColor(0xE0202020);
        // The padding is 12 dp converted to pixels; at density 2.0 it is 24 px.
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(activity);
        text.setTextColor(0xFFFFFFFF);
        text.setText(request.getName());
        // Zero width with weight 1 lets the text take all width left over after the button.
        layout.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (request.getDescription() != null) {
            Button button = new Button(activity);
            button.setText(request.getDescription());
            if (request.getCode() > 0) {
                button.setCompoundDrawablesWithIntrinsicBounds(request.getCode(), 0, 0, 0);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bar is removed before the listener runs, so the listener sees no bar.
                    hideBar(content);
                    if (request.getListener() != null) {
                        request.getListener().onSuccess(request.getExtra());
                    }
                }
            });
            layout.addView(button);
        }
        bar = layout;
        content.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        final View shown = layout;
        // The timer runs on the main looper, the thread views must be changed on. It hides after
        // the request's timeout in milliseconds.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Hides only the bar this timer was set for. A bar shown later, or one already
                // closed by its button (bar null), is left alone.
                if (bar == shown) {
                    hideBar(content);
                }
            }
        }, request.getTimeout());
    }

    private void hideBar(ViewGroup content) {
        if (bar != null) {
            content.removeView(bar);
            bar = null;
        }
    }
}
