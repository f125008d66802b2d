/*
 * Lets the user pick a club for a shot and reports the choice to the target fragment through
 * onActivityResult. Clubs are reloaded from the user_clubs table on every resume and split into a
 * regular grid and a penalty grid. A pick returns RESULT_OK with CLUB_ID and CLUB_NAME extras. In
 * edit mode, the delete and move buttons return the codes 819 and 1092 with a null intent. The
 * caller must set a target fragment and request code, since every result goes there.
 */
package app.braderia;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.valrelio.mobile.core.app.club.AddClubsActivity;
import com.valrelio.skycaddie.R;

import app.club.Club;
import app.club.ClubButtonAdapter;
import app.util3.ProviderUriBuilder;

import java.util.ArrayList;
import java.util.List;

public class EditShotDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The id of the single cursor loader, used in onCreateLoader and onResume.
     */
    private static final int LOADER_CLUBS = 1001;
    private ViewGroup penaltyGroup;
    private GridView penaltyGrid;
    private GridView clubGrid;
    private View deleteButton;
    private View moveButton;

    private List<Club> clubs;
    private List<Club> penaltyClubs;

    /**
     * The argument keys are lowercase and differ from the uppercase extra keys used in results.
     */
    public static EditShotDialog newInstance(int clubId, boolean edit, boolean allowDelete, boolean allowMove) {

        EditShotDialog dlg = new EditShotDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("club_id", clubId);
        bundle.putBoolean("is_edit", edit);
        bundle.putBoolean("allow_delete", allowDelete);
        bundle.putBoolean("allow_move", allowMove);

        dlg.setArguments(bundle);
        return dlg;
    }

    /**
     * Reads the CLUB_ID extra of a result, not the club_id argument.
     */
    public static int getClubId(Bundle bundle) {
        return bundle.getInt("CLUB_ID");
    }

    /**
     * The preselected club is marked in both grids. The penalty section is hidden when there are
     * no penalty clubs.
     */
    private void populateClubGrids() {
        int clubId = getArguments().getInt("club_id");

        ClubButtonAdapter adapter = new ClubButtonAdapter(getActivity(), clubs);
        adapter.setSelectedClubId(clubId);
        clubGrid.setAdapter(adapter);

        if (penaltyClubs.size() == 0) {
            penaltyGroup.setVisibility(View.GONE);
        } else {
            penaltyGroup.setVisibility(View.VISIBLE);
            adapter = new ClubButtonAdapter(getActivity(), penaltyClubs);
            adapter.setSelectedClubId(clubId);
            penaltyGrid.setAdapter(adapter);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Both lists are rebuilt on every load. An empty cursor leaves them empty, so the penalty
        // section is hidden.
        clubs = new ArrayList<Club>();
        penaltyClubs = new ArrayList<Club>();

        if (data.moveToFirst()) {
            // Column positions are looked up once, before the row loop.
            int typeColumn = data.getColumnIndex("club_type");
            int numberColumn = data.getColumnIndex("number");
            int classColumn = data.getColumnIndex("class");

            do {
                String klass = data.getString(classColumn);

                Club club = new Club(data.getInt(numberColumn), data.getString(typeColumn));
                // Rows whose class is "penalty", in any case, go to the penalty grid; all others
                // go to the regular grid.
                if (klass.equalsIgnoreCase("penalty")) {
                    penaltyClubs.add(club);
                } else {
                    clubs.add(club);
                }

            } while (data.moveToNext());

        }

        populateClubGrids();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The window already exists at this point, so its animation, full width and transparent
        // background can be set.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogNoFade);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_CLUBS) {
            return new CursorLoader(getActivity(), ProviderUriBuilder.buildTableUri("user_clubs"), null, null,
                    null, null);
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_edit_shot, container, false);

        penaltyGroup = (ViewGroup) root.findViewById(R.id.group_penalties);

        root.findViewById(R.id.icon_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        penaltyGrid = (GridView) root.findViewById(R.id.grid_clubs_penalty);
        clubGrid = (GridView) root.findViewById(R.id.grid_clubs);

        clubGrid.setOnItemClickListener(clubClickListener);
        penaltyGrid.setOnItemClickListener(clubClickListener);

        moveButton = root.findViewById(R.id.move_shot_button);
        deleteButton = root.findViewById(R.id.delete_shot_button);

        // Both buttons start out GONE, so outside edit mode neither one takes up space.
        deleteButton.setVisibility(View.GONE);
        moveButton.setVisibility(View.GONE);

        if (getArguments().getBoolean("is_edit", false)) {
            // A missing flag counts as allowed.
            if (getArguments().getBoolean("allow_delete", true)) {
                deleteButton.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the empty slot for the move button. With delete allowed and move
                // not, only delete is visible, but both slots stay in the layout.
                moveButton.setVisibility(View.INVISIBLE);

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // result code for "delete shot"
                        getTargetFragment().onActivityResult(getTargetRequestCode(),
                                819, null);
                        dismiss();
                    }
                });
            }

            if (getArguments().getBoolean("allow_move", true)) {
                moveButton.setVisibility(View.VISIBLE);
                // With only move allowed, delete becomes INVISIBLE so that move keeps its place.
                if (deleteButton.getVisibility() == View.GONE) {
                    deleteButton.setVisibility(View.INVISIBLE);
                }

                moveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // result code for "move shot"
                        getTargetFragment().onActivityResult(getTargetRequestCode(),
                                1092, null);
                        dismiss();
                    }
                });
            }
        }

        root.findViewById(R.id.label_edit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the club editor. When the user returns, onResume restarts the loader, so
                // the grids show the changes.
                Intent intent = new Intent(getActivity(), AddClubsActivity.class);
                getActivity().startActivity(intent);
            }
        });

        return root;

    }

    /**
     * Shared by both grids. The club is read from whichever grid's adapter was clicked.
     */
    private AdapterView.OnItemClickListener clubClickListener = new GridView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Club club = (Club) parent.getAdapter().getItem(position);
            Intent intent = new Intent();
            intent.putExtra("CLUB_ID", club.getId());
            intent.putExtra("CLUB_NAME", club.getName());
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            dismiss();
        }
    };

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting on every resume throws away any cached cursor and loads a new one.
        getLoaderManager().restartLoader(LOADER_CLUBS, null, this);

    }
}
