/*
 * Shows one course's details fetched from the server and lets the user start a round on it from
 * the select button. onCreate reads the version id and turns on the options menu only for a
 * positive course id. onActivityCreated reads the id again and starts a CourseRequest, whose
 * result is bound only while the fragment is still added; onDestroyView cancels that request.
 * bindCourse fills the title, phone, address and rating, queries the local content provider for
 * the course row to decide the QuickVue row, and appends the remaining detail rows through
 * DetailRowBuilder. Request errors become a network-error message handed to the ActionListener
 * held in helper.
 */
package app.course;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.valrelio.mobile.core.app.round.PlayGolfActivity;
import com.valrelio.mobile.core.entities.Course;
import com.valrelio.skycaddie.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.request.SimpleParcelableRequest;
import app.request3.CourseRequest;
import app.dispatch.ActionListener;
import app.util3.HelpDialogs;
import app.util3.ProviderUriBuilder;
import app.util3.ViewUtils;
import server.ServerTask;

public class CourseDetailFragment extends Fragment {
    /**
     * Set as a side effect of hasCourseIdArg; bindCourse uses it for the provider query and
     * openRound passes it to PlayGolfActivity.
     */
    public long courseId;
    private ActionListener helper;
    private CourseRequest courseRequest;
    /**
     * Read from the "course_ver_id" argument in onCreate; Bundle.getLong gives 0 when the key is
     * absent.
     */
    private long courseVersionId;

    /**
     * Builds up to two lines from address1, city, state and zip; a missing or JSON-null field
     * counts as empty. Example: "1 Main St", "Springfield", "IL", "62701" gives "1 Main
     * St\nSpringfield, IL 62701". City alone gives "Springfield" with no comma, and no fields at
     * all give "".
     */
    private static String formatAddress(JSONObject info) {
        String addr = optStringOrNull(info, "address1");
        String city = optStringOrNull(info, "city");
        String state = optStringOrNull(info, "state");
        String zip = optStringOrNull(info, "zip");

        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(addr)) {
            builder.append(addr);
            builder.append('\n');
        }
        if (!TextUtils.isEmpty(city)) {
            builder.append(city);
            // The comma is written only when a state or zip will follow the city.
            if (!TextUtils.isEmpty(state) || !TextUtils.isEmpty(zip)) {
                builder.append(", ");
            }
        }
        // The space after the state separates it from the zip, so a state with no zip ends in a
        // trailing space ("IL ").
        if (!TextUtils.isEmpty(state)) {
            builder.append(state);
            builder.append(' ');
        }
        if (!TextUtils.isEmpty(zip)) {
            builder.append(zip);
        }
        return builder.toString();
    }

    private static String stripHtml(String html) {
        // A null or empty description is returned as is, so addRow later skips the description
        // row.
        if (TextUtils.isEmpty(html)) {
            return html;
        }
        // Html.fromHtml turns tags and entities into styled text, and toString keeps only the
        // plain characters.
        return Html.fromHtml(html).toString();
    }

    /**
     * Needs the fragment's view to exist, otherwise it throws IllegalStateException. Each add call
     * appends to llv_detail, so the order of the calls below is the order the rows appear on
     * screen.
     */
    private void bindCourse(JSONObject mJinfo) throws JSONException {
        if (getView() != null) {
            getView().findViewById(R.id.button_select).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CourseDetailFragment.this.openRound();
                }
            });
            // The local course row is used only to compute the QuickVue value, and the cursor is
            // closed right after that.
            Cursor c = getActivity().getContentResolver().query(ProviderUriBuilder.buildItemUri("course", this.courseId), null, null, null, null);
            ViewUtils.setVisibilitySafely(getView(), R.id.loading_progressbar, 8);
            String name = optStringOrNull(mJinfo, "name");
            ViewUtils.setTextSafely(getView(), R.id.txt_title, name);
            ViewUtils.setTextSafely(getView(), R.id.txt_phone, optStringOrNull(mJinfo, "phone"));
            ViewUtils.setTextSafely(getView(), R.id.txt_address, formatAddress(mJinfo));
            // The rating is set only when the key exists; optDouble falls back to 0.0 when the
            // value is not numeric.
            if (mJinfo.has("rating")) {
                ((RatingBar) getView().findViewById(R.id.rb_rating)).setRating((float) mJinfo.optDouble("rating", 0.0d));
            }
            // A field that is missing, JSON null or empty produces no row, so absent fields leave
            // no blank lines.
            DetailRowBuilder mDetailPanelBuilder = new DetailRowBuilder(getView());
            mDetailPanelBuilder.addJsonField(mJinfo, "holes", R.string.lb_number_holes);
            mDetailPanelBuilder.addTextRow(yesNo(mJinfo, "is_mapped"), R.string.lb_holevue);
            mDetailPanelBuilder.addQuickVueRow(quickVueText(c), R.string.lb_quickvue);
            // Closed as soon as quickVueText has read it; no later step touches the cursor.
            c.close();
            mDetailPanelBuilder.addJsonField(mJinfo, "weekday_fee", R.string.lb_weekday_fees);
            mDetailPanelBuilder.addJsonField(mJinfo, "weekend_fee", R.string.lb_weekend_fees);
            mDetailPanelBuilder.addJsonField(mJinfo, "nine_hole_discount", R.string.lb_nine_hole_discount);
            mDetailPanelBuilder.addJsonField(mJinfo, "season_startFrom", R.string.lb_sesion_start);
            mDetailPanelBuilder.addJsonField(mJinfo, "season_end", R.string.lb_sesion_end);
            mDetailPanelBuilder.addTextRow(yesNo(mJinfo, "pro_shop"), R.string.lb_pro_shop);
            mDetailPanelBuilder.addJsonField(mJinfo, "pro_shop_hours", R.string.lb_pro_shop_hours);
            mDetailPanelBuilder.addJsonField(mJinfo, "superintendent", R.string.Superintendent);
            mDetailPanelBuilder.addJsonField(mJinfo, "general_manager", R.string.lb_general_manager);
            mDetailPanelBuilder.addJsonField(mJinfo, "head_golf_pro", R.string.lb_head_golf_pro);
            mDetailPanelBuilder.addJsonField(mJinfo, "dress_code", R.string.lb_dress_code);
            mDetailPanelBuilder.addJsonField(mJinfo, "reservations", R.string.Reservations);
            mDetailPanelBuilder.addJsonField(mJinfo, "shortgame_practice", R.string.lb_short_game_practice);
            mDetailPanelBuilder.addJsonField(mJinfo, "driving_range", R.string.lb_driving_range);
            mDetailPanelBuilder.addJsonField(mJinfo, "year_built", R.string.lb_year_built);
            mDetailPanelBuilder.addJsonField(mJinfo, "architect", R.string.Architect);
            mDetailPanelBuilder.addJsonField(mJinfo, "signature_hole", R.string.lb_signature_hole);
            // The description comes last and uses the header row layout rather than the key/value
            // one.
            mDetailPanelBuilder.addHeaderRow(stripHtml(optStringOrNull(mJinfo, "description")), R.string.Description);
            getView().findViewById(R.id.help_quickvue).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HelpDialogs.show(CourseDetailFragment.this.getActivity());
                }
            });
            return;
        }
        throw new IllegalStateException("mRootView == null in initUi()");
    }

    private boolean hasCourseIdArg() {
        // Assigns courseId from the "course_id" argument before comparing it. It returns true only
        // for a positive id; with null arguments it returns false and leaves courseId unchanged.
        return getArguments() != null && (this.courseId = getArguments().getLong("course_id")) > 0;
    }

    private String quickVueText(Cursor c) {
        // Gives "yes" only when the cursor has a first row and Course.isCourseMappedWithoutImage
        // is true for it; an empty cursor gives "no".
        if (c.moveToFirst()) {
            return getString(Course.isCourseMappedWithoutImage(c) ? R.string.yes : R.string.no);
        } else {
            return getString(R.string.no);
        }
    }

    private static String optStringOrNull(JSONObject json, String key) {
        // JSONObject.isNull is true both for a missing key and for a JSON null, and both return
        // null here, which addRow then skips.
        if (json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }

    private void openRound() {
        PlayGolfActivity.start(getActivity(), this.courseId, this.courseVersionId);
    }

    private void loadCourse() {
        // The error handler reads the helper field when it runs, not when it is installed, so it
        // uses whatever onActivityCreated has assigned by then.
        this.courseRequest = new CourseRequest(getActivity(), this.courseId);
        this.courseRequest.setErrorHandler(new ServerTask.ErrorHandler() {
            @Override
            public boolean onError(Throwable e) {
                new SimpleParcelableRequest(CourseDetailFragment.this.getString(R.string.err_network)).accept(CourseDetailFragment.this.helper);
                return false;
            }
        });
        this.courseRequest.execute(new ServerTask.ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject json) {
                // The callback can arrive after the fragment is detached; bindCourse needs the
                // activity and view, so the result is dropped in that case.
                if (CourseDetailFragment.this.isAdded()) {
                    try {
                        CourseDetailFragment.this.bindCourse(json);
                    } catch (JSONException e) {
                        // A JSON parse failure is rethrown unchecked because the callback cannot
                        // throw JSONException.
                        throw new RuntimeException("Cannot parse course information", e);
                    }
                }
            }
        });
    }

    private String yesNo(JSONObject json, String key) {
        // optInt gives 0 for a missing or non-numeric value, so those show "no"; any nonzero
        // number, such as "is_mapped": 1, shows "yes".
        return getString(json.optInt(key) != 0 ? R.string.yes : R.string.no);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The course is loaded only for a positive id. The helper is created afterwards but before
        // any callback can read it through the field.
        if (hasCourseIdArg()) {
            loadCourse();
        }
        this.helper = new ActionListener(getActivity(), true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is enabled only for a valid id; this call also sets courseId early.
        if (hasCourseIdArg()) {
            setHasOptionsMenu(true);
        }
        courseVersionId = getArguments().getLong("course_ver_id");
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root layout's own layout parameters are not applied.
        return inflater.inflate(R.layout.fragment_course_detail, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // courseRequest stays null when no valid id was given. Otherwise a request still in flight
        // is cancelled when the view goes away.
        if (this.courseRequest != null) {
            this.courseRequest.cancel();
        }
    }

    /**
     * Appends label/value rows to llv_detail. Its public methods differ only in the row layout
     * they use and in whether the value comes from a JSON key.
     */
    private class DetailRowBuilder {
        private final LinearLayout detailLayout;
        private final LayoutInflater inflater;

        DetailRowBuilder(View root) {
            this.detailLayout = (LinearLayout) root.findViewById(R.id.llv_detail);
            this.inflater = LayoutInflater.from(CourseDetailFragment.this.getActivity());
        }

        // Adds a key/value row; empty values are skipped
        private void addRow(String value, int label, int layoutId) {
            if (!TextUtils.isEmpty(value)) {
                // The row is inflated without a parent and then added. txt_key gets the label
                // string and txt_value gets the value.
                View row = this.inflater.inflate(layoutId, null);
                ViewUtils.setTextSafely(row, R.id.txt_key, CourseDetailFragment.this.getString(label));
                ViewUtils.setTextSafely(row, R.id.txt_value, value);
                this.detailLayout.addView(row);
            }
        }

        private void addJsonRow(JSONObject json, String key, int label, int layoutId) {
            addRow(optStringOrNull(json, key), label, layoutId);
        }

        void addTextRow(String value, int label) {
            addRow(value, label, R.layout.item_course_detail);
        }

        void addJsonField(JSONObject json, String key, int label) {
            addJsonRow(json, key, label, R.layout.item_course_detail);
        }

        void addHeaderRow(String value, int label) {
            addRow(value, label, R.layout.item_course_detail_h);
        }

        void addQuickVueRow(String value, int label) {
            addRow(value, label, R.layout.item_course_detail_quickvue);
        }
    }
}
