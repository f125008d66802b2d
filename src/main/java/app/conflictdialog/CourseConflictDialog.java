/*
 * Shows a yes/no confirmation dialog about a course conflict, with all texts read from string
 * resources. Confirming only dismisses it, while cancelling reports RESULT_OK with no data to the
 * target fragment.
 */
package app.conflictdialog;

import android.app.Activity;
import android.content.DialogInterface;

import app.dialog.ConfirmDialog;

import com.valrelio.skycaddie.R;

public final class CourseConflictDialog extends ConfirmDialog {
    @Override
    public String getNegativeButtonText() {
        return getActivity().getString(R.string.no);
    }

    @Override
    public String getTitle() {
        return getActivity().getString(R.string.course_conflict_title);
    }

    @Override
    public String getPositiveButtonText() {
        return getActivity().getString(R.string.yes);
    }

    @Override
    public void onConfirm() {
        dismiss();
    }

    @Override
    public String getMessage() {
        return getActivity().getString(R.string.course_conflict_message);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A target fragment must have been set, since getTargetFragment() returns null otherwise
        // and this call would throw.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
    }
}
