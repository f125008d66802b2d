/*
 * Builds one editable row per statistic of a hole. getView inflates a row, sets the label, asks
 * createCellView for an editor chosen by editable flag, stat id and valueType, and tags the editor
 * with its StatType. Editor callbacks read that tag, write the new value into the StatType and
 * report it to OnScoreChangeListener. setData refills the statistics from a cursor, and reload
 * orders stat 1, 2 and 3 first. numberPicker and pendingValue let a first primary-type entry set
 * stat 3 to 2. editingView links a shot-link tap to the later onActivityResult call.
 */
package app.scorecard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrelio.mobile.core.entities.Hole;
import com.valrelio.mobile.core.entities.ShotStatistics;
import com.valrelio.mobile.core.entities.StatOptionIndex;
import com.valrelio.mobile.core.entities.StatType;
import com.valrelio.skycaddie.R;

import activity.BaseFragment;

import app.club.Club;
import app.club.ClubTable;
import app.braderia.EditShotDialog;
import app.round.DistanceFormatter;
import app.util3.DisplayFormats;
import app.util3.RangeInputFilter;
import server.ServerTask.ResultCallback;
import app.util3.ViewUtils;

import value.editor.ChoiceValueEditor;
import value.editor.NumValueEditor;
import value.editor.ValueRange;

import java.util.Arrays;
import java.util.List;

public class ScoreEntryAdapter extends ArrayAdapter<StatType> {

    /**
     * Holds the statistics for the current hole: setData refills it, reload builds the items from
     * its getStatTypes, and editors change those StatType objects in place.
     */
    private final ShotStatistics scoreList;
    private final LayoutInflater inflater;

    /**
     * Serves as target fragment and fragment manager for the shot dialog; results reach this
     * adapter only when onActivityResult is called with them.
     */
    private final BaseFragment fragment;
    /**
     * Minimum width given to every editor in getView: 150 sp converted to pixels.
     */
    private final int cellWidth;
    /**
     * The last editor built for stat id 3, stored by getView; it stays null until that row is
     * created, which is why pendingValue exists.
     */
    private NumValueEditor numberPicker;
    private final StatOptionIndex optionProvider;

    /**
     * The shot-link view tapped last; onActivityResult reads its StatType tag and sets its text,
     * so a tap must come before a dialog result.
     */
    private TextView editingView;
    private final OnScoreChangeListener listener;
    /**
     * A value waiting for stat 3 while its picker is not yet built; -1 means none.
     * createNumberPicker consumes it and setData clears it.
     */
    private int pendingValue = -1;
    /**
     * Hole set by setData. While it is null, nothing is hidden for par 3 and stat 1's getMaxValue
     * is 0.
     */
    private Hole round;
    /**
     * Stat ids that get no row and no editor when the hole's par is 3.
     */
    private List<Integer> hiddenTypes = Arrays.asList(2, 36, 34, 35, 43);
    private final Context context;

    public interface OnScoreChangeListener {

        public void onScoreChanged(StatType score);
    }

    public ScoreEntryAdapter(BaseFragment fragment, ShotStatistics scores, OnScoreChangeListener listener) {

        // The first items come from scores.copyStatTypes(); setData later replaces them through
        // reload with the entries of scoreList.getStatTypes().
        super(fragment.getActivity(), 0, scores.copyStatTypes());
        this.fragment = fragment;

        this.context = fragment.getActivity();
        this.scoreList = scores;
        this.inflater = LayoutInflater.from(context);
        this.cellWidth = ViewUtils.spToPx(150);

        this.optionProvider = new StatOptionIndex(this.context);
        this.listener = listener;
    }

    /**
     * Yes/no chooser. A stored 1 selects option 0, any other non-negative value selects option 1,
     * and a negative value leaves nothing selected. Choosing option 1 stores 0 and any other
     * option stores 1, so picking option 0 for a stat at 0 writes 1.
     */
    private View createSwitchView(final StatType stat) {
        ChoiceValueEditor vs = new ChoiceValueEditor(this.context);
        vs.setValues(this.context.getResources().getStringArray(R.array.sa_swich_yn));
        if (stat.getValue() >= 0) {
            vs.setSelected(stat.getValue() == 1 ? 0 : 1);
        } else {
            vs.clearSelection();
        }

        vs.setOnChangeListener(new ResultCallback<ChoiceValueEditor>() {
            @Override
            public void onResult(ChoiceValueEditor sender) {
                // The StatType comes from the tag set in getView, not from the captured parameter.
                StatType v = (StatType) sender.getTag();
                v.setValue(sender.getSelected() == 1 ? 0 : 1);
                listener.onScoreChanged(v);
            }
        });

        return vs;
    }

    /**
     * Read-only text showing the name of the club whose id is the stat value; a tap opens
     * EditShotDialog, and the choice comes back through onActivityResult.
     */
    private View createShotLinkView(final StatType stat) {
        TextView res = new TextView(this.context);
        res.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        res.setTypeface(Typeface.DEFAULT_BOLD);
        res.setTextColor(0xFF30AAD3);
        res.setPadding(0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.context.getResources().getDisplayMetrics()), 0);
        // Set here as well as in getView, because onActivityResult finds the StatType through
        // editingView's tag.
        res.setTag(stat);

        Club c = ClubTable.findById(stat.getValue());
        // If no club matches the value, the text stays empty.
        if (c != null) {
            res.setText(c.getName());
        }

        res.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Remembered so onActivityResult knows which row and stat the dialog result
                // belongs to.
                editingView = (TextView) v;
                EditShotDialog dlg = EditShotDialog.newInstance(stat.getValue(), false, false, false);
                // Request code 1 << 8 | 1 is 257, the value onActivityResult matches.
                dlg.setTargetFragment(fragment, 1 << 8 | 1);
                dlg.show(fragment.getFragmentManager(), "edit_shot");
            }
        });
        return res;
    }

    /**
     * Limit per stat id, passed to ValueRange in createNumberPicker and compared against in the
     * spinner and dialog-result handling. Id 1 gives the hole's par (0 without a hole), 2 gives
     * -1, 3 gives 2 and 8 gives 200. Ids 5, 6, 29, 39, 42, 49, 53 and 63 give 1, and every other
     * id gives 0. Example: stat 1 on a par 4 hole returns 4.
     */
    private int getMaxValue(StatType st) {
        int maxVal = 0;
        switch (st.id) {
            case 1:
                if (round != null)
                    maxVal = round.getPar();
                break;
            case 2:
                maxVal = -1;
                break;
            case 3:
                maxVal = 2;
                break;
            case 5:
            case 6:
            case 29:
            case 39:
            case 42:
            case 49:
            case 53:
                maxVal = 1;
                break;
            case 63:
                maxVal = 1;
                break;
            case 8:
                maxVal = 200;
                break;
        }
        return maxVal;
    }

    /**
     * Numeric text field for stats 8 and 34. The value is stored, flagged as changed and reported
     * when the field loses focus. The keyboard Done action stores the parsed number and hides the
     * keyboard, but leaves reporting to the focus change.
     */
    private View createDigitsField(final StatType stat) {
        EditText v = new EditText(this.context);
        v.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setTextColor(0xFF30AAD3);
        v.setPadding(0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.context.getResources().getDisplayMetrics()), 0);
        // The length cap is the digit count of maxValue, so a maxValue of 200 allows 3 characters;
        // RangeInputFilter bounds the number itself between minValue and maxValue.
        v.setFilters(new InputFilter[]{new InputFilter.LengthFilter(String.valueOf(stat.maxValue).length()), new RangeInputFilter(stat.minValue, stat.maxValue)});
        v.setKeyListener(new DigitsKeyListener(false, false));
        v.setInputType(InputType.TYPE_CLASS_NUMBER);
        v.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Zero and negative values show an empty field.
        if (stat.getValue() > 0) {
            v.setText(String.valueOf(stat.getValue()));
        }
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText e = (EditText) v;
                if (!hasFocus) {
                    StatType st = (StatType) v.getTag();
                    // An empty field is stored as 0.
                    st.setValue(TextUtils.isEmpty(e.getText()) ? 0 : Integer.valueOf(e.getText().toString()));
                    st.setWasChanged(true);
                    listener.onScoreChanged(st);
                }
            }
        });

        v.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done is consumed; other actions return false so their default handling
                // runs.
                boolean res = false;

                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        EditText e = (EditText) v;
                        StatType st = (StatType) v.getTag();
                        if (st != null) {
                            // Empty or unparsable text throws NumberFormatException, which is
                            // caught so the stored value stays and the keyboard stays open.
                            try {
                                st.setValue(Integer.valueOf(e.getText().toString()));
                                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
                            } catch (NumberFormatException nfe) {
                            }
                        }

                        res = true;
                        break;
                }

                return res;
            }
        });
        return v;
    }

    /**
     * Four-way chooser for stat 2 whose options carry the ids 1, 0, 3 and 2. The stored value goes
     * straight to setSelected, and getSelected's result is stored unchanged, so both directions
     * use the same numbering. A negative value clears the selection.
     */
    private View createFairwayView(final StatType aType) {
        ChoiceValueEditor vs = new ChoiceValueEditor(this.context);
        vs.setValuesWithIds(this.context.getResources().getStringArray(R.array.sa_fairway), new int[]{1, 0, 3, 2});
        if (aType.getValue() >= 0) {
            vs.setSelected(aType.getValue());
        } else {
            vs.clearSelection();
        }

        vs.setOnChangeListener(new ResultCallback<ChoiceValueEditor>() {
            @Override
            public void onResult(ChoiceValueEditor sender) {
                StatType v = (StatType) sender.getTag();
                v.setValue(sender.getSelected());
                listener.onScoreChanged(v);
            }
        });
        return vs;
    }

    /**
     * Picks the editor for a row, and the order of checks matters. Non-editable stats always get
     * plain text, even on par-3 holes. Hidden par-3 stats get null, which getView turns into a
     * ViewStub. Ids 2, 8 and 34 are handled before valueType is consulted. ValueType 1, 2 and 5
     * give a number picker, 3 a spinner or shot link, 4 a yes/no switch, and any other value
     * throws IllegalArgumentException with the stat's text.
     */
    private View createCellView(final StatType stat) {

        if (!stat.editable) {
            return createTextView(stat);
        }

        if (round != null && round.getPar() == 3 && hiddenTypes.contains(stat.id)) {
            return null;
        }
        if (stat.id == 2) {
            return createFairwayView(stat);
        }

        // Because 34 is also in hiddenTypes, on par-3 holes it is dropped by the earlier check and
        // never reaches this branch.
        if (stat.id == 8 || stat.id == 34) {
            return createDigitsField(stat);
        }

        switch (stat.valueType) {
            case 1:
            case 2:
            case 5:
                return createNumberPicker(stat);
            case 3:
                return createSpinnerView(stat);
            case 4:
                return createSwitchView(stat);
            default:
                throw new IllegalArgumentException(stat.toString());

        }
    }

    /**
     * Stepper with step 1 between the stat's minValue and maxValue, with getMaxValue(stat) as the
     * last ValueRange argument.
     */
    private View createNumberPicker(final StatType stat) {
        NumValueEditor numPicker = new NumValueEditor(this.context);
        numPicker.setDescriptor(new ValueRange(DistanceFormatter.WHOLE, stat.minValue, stat.maxValue, 1f, getMaxValue(stat)));
        // A 2 queued by a primary-type change is applied to stat 3 here when its picker is built,
        // then cleared so it is used only once.
        if (stat.id == 3 && pendingValue != -1) {
            stat.setValue(pendingValue);
            pendingValue = -1;
        }
        // Values of 0 or below leave the picker at its own starting value.
        if (stat.getValue() > 0) {
            numPicker.setValue(stat.getValue());
        }
        numPicker.setOnChangeListener(new ResultCallback<NumValueEditor>() {
            @Override
            public void onResult(NumValueEditor sender) {
                StatType st = (StatType) sender.getTag();
                final int oldValue = st.getValue();
                st.setValue((int) sender.getValue());
                listener.onScoreChanged(st);
                // The first time a primary-type stat moves from 0 to a value, stat 3 is set to 2.
                // It goes directly to the picker if getView has built it; otherwise it is queued
                // in pendingValue. Example: primary stat 0 to 4 with no stat 3 row yet sets
                // pendingValue to 2.
                if (st.isPrimaryType() && oldValue == 0) {
                    if (numberPicker != null)
                        numberPicker.setValue(2);
                    else
                        pendingValue = 2;
                }
            }
        });
        return numPicker;
    }

    /**
     * Read-only display. ValueType 5 shows the note text. Otherwise a positive decimals count
     * scales the stored integer, so 1234 with decimals 2 is formatted from 12.34; with no
     * decimals, the integer is shown as is.
     */
    private View createTextView(final StatType stat) {
        TextView res = new TextView(this.context);
        res.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        res.setTypeface(Typeface.DEFAULT_BOLD);
        res.setTextColor(0xFF30AAD3);
        res.setPadding(0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.context.getResources().getDisplayMetrics()), 0);
        res.setText(stat.valueType == 5 ? stat.getNote(): stat.decimals > 0 ? DisplayFormats.formatDecimal((float) (stat.getValue() / Math.pow(10.0, stat.decimals))) : Integer.toString(stat.getValue()));
        return res;
    }

    /**
     * Dropdown of the options for this stat id, except ids 36 and 7, which become shot-link views
     * instead.
     */
    private View createSpinnerView(final StatType stat) {
        if (stat.id == 36 || stat.id == 7) {
            return createShotLinkView(stat);
        }
        // getItemId returns the option's value, so the id handed to onItemSelected is the value to
        // store.
        ArrayAdapter<StatOptionIndex.StatOption> adapter = new ArrayAdapter<StatOptionIndex.StatOption>(this.context, R.layout.simple_spinner_item_univers, this.optionProvider.getOptions(stat.id)) {
            @Override
            public long getItemId(int position) {
                return getItem(position).getValue();
            }
        };
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_univers);
        Spinner spin = new Spinner(this.context);
        spin.setAdapter(adapter);
        // A negative value leaves the spinner at its default position.
        if (stat.getValue() >= 0) {
            spin.setSelection(adapter.getPosition(new StatOptionIndex.StatOption(stat.id, stat.getValue())));
        }
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> view, View view1, int position, long id) {
                StatType st = (StatType) view.getTag();
                // When the stat already equals its getMaxValue, an option whose value is -1 does
                // not overwrite it.
                if (st.getValue() == getMaxValue(st) && id == -1)
                    return;
                st.setValue((int) id);
                listener.onScoreChanged(st);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        return spin;
    }

    /**
     * Rebuilds the items from scoreList with id 1 first, then 2, then 3. Automatic notification is
     * turned off so that clear, insert and add don't each refresh the list; one
     * notifyDataSetChanged runs at the end.
     */
    private void reload() {
        this.setNotifyOnChange(false);
        this.clear();

        boolean inserted = false;
        for (StatType st : scoreList.getStatTypes()) {
            // Same par-3 rule as createCellView, so hidden stats get no row at all.
            if (round != null && round.getPar() == 3 && hiddenTypes.contains(st.id))
                continue;
            switch (st.id) {
                case 1:
                    insert(st, 0);
                    break;
                case 2:
                    // Math.min keeps insert positions within the current count, since a list
                    // cannot be inserted into past its end. Example: the order 1, 2, 3, 5 gives
                    // [1], then [1, 2], then 3 at min(2, 2) = 2 for [1, 2, 3], then [1, 2, 3, 5].
                    insert(st, Math.min(getCount(), 1));
                    inserted = true;
                    break;
                case 3:
                    // Without an earlier id 2, stat 3 goes to position 1 instead, so the order 5,
                    // 3 gives [5, 3]. The final place of 3 therefore depends on the order in which
                    // stats arrive.
                    insert(st, inserted ? Math.min(getCount(), 2) : Math.min(getCount(), 1));
                    break;
                default:
                    add(st);
                    break;
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Builds a fresh row on every call without reusing convertView, so each editor is recreated
     * from the stat's current value.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StatType st = getItem(position);
        RelativeLayout container = (RelativeLayout) inflater.inflate(R.layout.row_edit_score_input, null);
        TextView v = (TextView) container.findViewById(R.id.txt_label);
        v.setText(st.name);

        final View inputView = createCellView(st);
        if (inputView == null) {
            // Hidden stats get an empty ViewStub in place of a row.
            return new ViewStub(this.context);
        }
        if (st.id == 3) {
            // Keeps the newest stat 3 editor for the primary-type logic; the cast requires stat 3
            // to produce a NumValueEditor.
            numberPicker = (NumValueEditor) inputView;
        }
        // Every editor callback reads its StatType from this tag, so the tag must be set before
        // the editor can report a change.
        inputView.setTag(st);
        inputView.setMinimumWidth(this.cellWidth);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        container.addView(inputView, params);
        return container;
    }

    /**
     * Handles only request code 257 from the shot dialog, and needs editingView from an earlier
     * tap. On RESULT_OK the returned club id is stored and the label shows the club's name when
     * ClubTable finds it. Result code 819 sets the stat to -1 and shows "--". Both branches leave
     * a stat that equals getMaxValue alone; for RESULT_OK this holds only when the returned id is
     * -1.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            case 1 << 8 | 1:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        int id = EditShotDialog.getClubId(result.getExtras());
                        final StatType st = (StatType) editingView.getTag();
                        if (st.getValue() == getMaxValue(st) && id == -1)
                            break;
                        // Choosing the stored club again clears it: a stored 12 and a returned 12
                        // store 0.
                        if (id == st.getValue())
                            id = 0;
                        st.setValue(id);
                        listener.onScoreChanged(st);

                        Club c = ClubTable.findById(id);
                        if (c != null) {
                            editingView.setText(c.getName());
                        }
                        break;
                    case 819:
                        final StatType st2 = (StatType) editingView.getTag();
                        if (st2.getValue() == getMaxValue(st2))
                            break;
                        st2.setValue(-1);
                        editingView.setText("--");
                        listener.onScoreChanged(st2);
                        break;
                }
                break;
        }
    }

    /**
     * Loads a new hole: drops any queued stat-3 value, keeps the hole for the par rules, refills
     * scoreList from the cursor and rebuilds the items.
     */
    public void setData(Hole round, Cursor scores) {
        pendingValue = -1;
        this.round = round;
        scoreList.populate(scores);
        this.reload();
    }
}
