/*
 * Shows and edits the notes of one score. They are stored in the provider as a single "note"
 * column, with entries separated by ";#;". A CursorLoader reads that column, onLoadFinished splits
 * it into a LinkedList of StringParcel, and setNotes builds the NoteAdapter and the MultiChoice
 * handlers over that same list. Tapping a note tile or the add tile opens NoteEditDialog, whose
 * result comes back through onNoteSaved. Each such change, and each clearSelection on the adapter,
 * is written back by saveNotes, which stores the joined list, sets sync_state to 0 and sets result
 * 627 for the caller.
 */
package com.valrelio.mobile.core.app.score.additionals.notes;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.View;
import android.widget.GridView;

import activity.BaseActivity;

import app.database.AppDatabase;
import app.dialog.ConnectionDialogs;
import app.round.StringParcel;
import app.util3.DeviceAndParseUtils;
import app.util3.ProviderUriBuilder;

import com.valrelio.skycaddie.R;

import selection.ActionModeStarter;
import selection.MultiChoice;

import java.util.LinkedList;

public class NotesActivity extends BaseActivity implements NoteEditDialog.NoteEditDialogContainer, LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Opens the screen only with a network connection; without one, only a no-connection dialog
     * shows. Request code 4 lets the caller match the result.
     */
    public static void start(Activity activity, long scoreId)
    {
        if(!DeviceAndParseUtils.isNetworkConnected(activity)) {
            ConnectionDialogs.showNoInternetSectionDialog(activity);
        } else {
            activity.startActivityForResult(
                    new Intent(activity, NotesActivity.class)
                            .putExtra("score_id", scoreId),
                    4);
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Same as start, except the fragment receives onActivityResult.
     */
    public static void startFromFragment(Fragment fragment, long scoreId)
    {
        if(!DeviceAndParseUtils.isNetworkConnected(fragment.getActivity())) {
            ConnectionDialogs.showNoInternetSectionDialog(fragment.getActivity());
        } else {
        fragment.startActivityForResult(
                new Intent(fragment.getActivity(), NotesActivity.class)
                        .putExtra("score_id", scoreId),
                4);
        fragment.getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Makes one StringParcel per split part, keeping their order.
     */
    private static LinkedList<StringParcel> parseNotes(String[] splitNotes)
    {
        LinkedList<StringParcel> notes = new LinkedList<>();
        for(String nt : splitNotes) {
            notes.add(new StringParcel(nt));
        }
        return notes;
    }

    /**
     * The same list instance is handed to the adapter, so edits made here show in the grid after
     * notifyDataSetChanged.
     */
    private LinkedList<StringParcel> notes;
    private NoteAdapter adapter;
    private long scoreId;

    GridView grid;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(getString(R.string.notes_actionbar_title));
        setContentView(R.layout.activity_notes);
        grid = (GridView) findViewById(R.id.grid);
        // Both start methods always put "score_id" into the intent.
        scoreId = getIntent().getExtras().getLong("score_id");

        // forceLoad starts the query right away.
        getLoaderManager().initLoader(0, null, this).forceLoad();

        View emptyView = findViewById(android.R.id.empty);
        emptyView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showAddNoteDialog();
            }
        });

        // Shown while the adapter reports zero items, which NoteAdapter does only for an empty
        // list.
        grid.setEmptyView(emptyView);
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        return new CursorLoader(this,
                ProviderUriBuilder.buildItemUri("score", scoreId),
                new String[]{"note"},
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // Reads the first row; the URI addresses a single score item.
        data.moveToFirst();
        String notesString = AppDatabase.getNullableString(data, "note");
        LinkedList<StringParcel> notes;
        // An empty or null value, or a lone separator, gives no notes. Otherwise split drops
        // trailing empty parts, so "Wind;#;Pins back" gives two notes and "Wind;#;" gives one.
        if(TextUtils.isEmpty(notesString) || notesString.equals(";#;")) {
            notes = new LinkedList<>();
        } else {
            String[] splitNotes = notesString.split(";#;");
            notes = parseNotes(splitNotes);
        }
        setNotes(notes);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {}

    private void setNotes(LinkedList<StringParcel> notes)
    {
        this.notes = notes;
        // A fresh adapter is built on each load. Overriding clearSelection makes the end of each
        // selection save the list.
        adapter = new NoteAdapter(NotesActivity.this, this.notes)
        {
            @Override
            public void clearSelection()
            {
                super.clearSelection();
                saveNotes();
            }
        };
        grid.setAdapter(adapter);

        MultiChoice<NoteAdapter, StringParcel> multiChoice =
                new MultiChoice<>(this, new ActionModeStarter()
                {
                    @Override
                    public ActionMode start(MultiChoice.Callback callback)
                    {
                        return startActionMode(callback);
                    }
                },
                adapter);

        // MultiChoice passes taps to these callbacks: the add tile opens an empty dialog, and a
        // note tile opens its text for editing.
        grid.setOnItemClickListener(multiChoice.clickListener(new MultiChoice.Listener()
        {

            @Override
            public void onAddClicked()
            {
                showAddNoteDialog();
            }

            @Override
            public void onItemClicked(int itemIndex)
            {
                String noteText = adapter.getItem(itemIndex).getText();
                showEditDialog(itemIndex, noteText);
            }
        }));

        grid.setOnItemLongClickListener(multiChoice.longClickListener());
    }

    private void showAddNoteDialog()
    {
        // Index -1 marks a new note for onNoteSaved.
        showEditDialog(-1, null);
    }

    private void saveNotes()
    {
        ContentValues cv = new ContentValues();
        // An empty list stores null rather than an empty string.
        cv.put("note", joinNotes());
        cv.put("sync_state", 0);
        getContentResolver().update(
                ProviderUriBuilder.buildItemUri("score", scoreId),
                cv,
                null,
                null);
        setResult(627);
    }

    private String joinNotes()
    {
        final String joinedNotes;
        if(!this.notes.isEmpty()) {
            // Each element is joined through its toString(), with ";#;" between entries.
            joinedNotes = TextUtils.join(";#;", this.notes);
        } else {
            joinedNotes = null;
        }
        return joinedNotes;
    }

    private void showEditDialog(int selectedNoteIndex, String selectedNoteText)
    {
        NoteEditDialog
                .newInstance(selectedNoteIndex, selectedNoteText)
                .show(getFragmentManager(), NoteEditDialog.TAG);
    }

    @Override
    public void onNoteSaved(int selectedNoteIndex, String noteText)
    {
        // A negative index appends a note. Otherwise the existing StringParcel is changed in
        // place, which the adapter sees because it shares this list.
        if(selectedNoteIndex < 0) {
            notes.add(new StringParcel(noteText));
        } else {
            notes.get(selectedNoteIndex).setText(noteText);
        }
        adapter.notifyDataSetChanged();
        // Notes are saved on every edit, not when the screen closes.
        saveNotes();
    }
}
