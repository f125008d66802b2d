/*
 * Dialog fragment for writing a new note or editing one. The caller passes the note's index and
 * current text as arguments, and the text is placed in an EditText. Saving hands the index and the
 * new text to the hosting activity through NoteEditDialogContainer. onAttach rejects any host that
 * doesn't implement that interface, which is what lets saveNote cast getActivity() without a
 * check. Saving runs from the Save button or the keyboard's Done action; Cancel only closes the
 * dialog.
 */
package com.valrelio.mobile.core.app.score.additionals.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.valrelio.skycaddie.R;

public class NoteEditDialog extends DialogFragment
{
    public static final String TAG = "a";

    public interface NoteEditDialogContainer
    {
        void onNoteSaved(int noteIndex, String noteText);
    }

    /**
     * Index and text go into the arguments bundle so they survive fragment recreation;
     * NotesActivity passes -1 and null for a new note.
     */
    public static NoteEditDialog newInstance(int selectedNoteIndex, String selectedNoteText)
    {
        final NoteEditDialog inst = new NoteEditDialog();
        final Bundle args = new Bundle();
        args.putInt("note_id", selectedNoteIndex);
        args.putString("note_text", selectedNoteText);
        inst.setArguments(args);
        return inst;
    }

    private EditText noteText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflated with a null parent because the AlertDialog supplies its own container through
        // setView.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_note, null);
        final AlertDialog.Builder b =
                new AlertDialog.Builder(getActivity())
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                saveNote();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .setView(dialogView)
                        .setTitle(R.string.note);

        // Kept in a field so saveNote and onActivityCreated can reach it after onCreateDialog
        // returns.
        noteText = (EditText) dialogView.findViewById(R.id.note_text);
        noteText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                // Done saves and then dismisses by hand. The Save button needs no dismiss, because
                // AlertDialog buttons close the dialog themselves.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    saveNote();
                    dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        return b.create();
    }

    private void saveNote()
    {
        String text = noteText.getText().toString();
        Bundle args = getArguments();
        // The index goes back unchanged, and the host decides whether it means a new note or an
        // existing one.
        int noteIndex = args.getInt("note_id");
        ((NoteEditDialogContainer) getActivity())
                .onNoteSaved(noteIndex, text);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Done only on first creation. After recreation the EditText restores what the user typed,
        // and the argument text would overwrite it.
        if(savedInstanceState == null) {
            Bundle args = getArguments();
            String initText = args.getString("note_text");
            noteText.setText(initText);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if(!(activity instanceof NoteEditDialogContainer)) {
            throw new IllegalStateException(
                    "Should be attached to the activity that implements NoteEditDialogContainer");
        }
    }

}
