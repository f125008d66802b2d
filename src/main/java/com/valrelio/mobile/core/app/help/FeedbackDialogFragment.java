/*
 * A dialog takes free-text feedback and, when Send is pressed, passes it to the hosting activity
 * through FeedbackCallback. Cancel only closes it.
 */
package com.valrelio.mobile.core.app.help;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrelio.skycaddie.R;

public class FeedbackDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is checked at creation, so a wrong host fails early rather than at the cast in
        // the Send handler.
        if (!(getActivity() instanceof FeedbackCallback)) {
            throw new IllegalArgumentException("Activity should implement FeedbackCallback");
        }
    }

    private TextView feedbackText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        getDialog().setTitle(R.string.report_issue);
        View view = inflater.inflate(R.layout.fragment_feedback, container);
        feedbackText = (TextView) view.findViewById(R.id.text_feedback);
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first, then the callback gets the text as entered, which may
                // be empty.
                dismiss();
                ((FeedbackCallback) getActivity()).onFeedbackSubmitted(feedbackText.getText().toString());
            }
        });
        return view;
    }

    /**
     * The hosting activity must implement this interface, as onCreate enforces.
     */
    public interface FeedbackCallback {
        void onFeedbackSubmitted(String feedback);
    }
}
