/*
 * Home screen fragment that wires four dashboard buttons to upgrade, round-start, last-scorecard
 * and demo-course actions, and keeps the user profile fresh. onCreateView inflates the layout and
 * attaches click handlers. onStart then loads preferences, fits the background image once its view
 * has a size, and reloads user settings when the stored reload time is more than a day old. A
 * successful reload updates the action bar title, stamps the reload time, may show the trial
 * dialog and refreshes the pay banner. The round and demo handlers cast the host activity to
 * HomeDashboardActivity, so the fragment must be hosted there.
 */
package app.dashboard;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import activity.BaseFragment;

import app.database.AppDatabase;
import app.dialog.ConnectionDialogs;
import app.dialog.GpsPromptDialog;
import app.dialog.MessageDialog;
import app.preferences.AppPreferences;
import app.session.BannerRotator;
import app.session.DemoCourse;
import app.session.UserSettingsLoader;
import app.session.UserStatus;
import app.util3.DeviceAndParseUtils;
import app.util3.ProviderUriBuilder;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.mobile.core.app.PremiumUpgradeActivity;
import com.valrelio.mobile.core.app.score.RoundDetailsActivity;
import com.valrelio.mobile.core.app.stats.HomeDashboardActivity;
import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.mobile.core.widget.PayBanner;
import com.valrelio.skycaddie.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 *  Dashboard fragment with buttons for:
 *
 *      "Reports"
 *      "New Round"
 *      "Last Score"
 *      "Demo Course"
 */

public class HomeDashboardFragment extends BaseFragment {

    private View dashboardView;
    /**
     * Found in onCreateView. reloadUserIfStale hides it, may show it while offline, and then lets
     * it refresh its own visibility after the reload attempt.
     */
    private PayBanner payBanner;
    /**
     * Set in onStart, before reloadUserIfStale reads the last_reload_user timestamp from it.
     */
    private SharedPreferences preferences;

    private ImageView backgroundImage;
    /**
     * Set after the first layout pass, so the image matrix is computed only once per fragment
     * instance even though onStart runs again.
     */
    private boolean backgroundFitted = false;


    /**
     * Attaches click handlers to the four buttons and returns the same view it was given; every
     * lookup assumes the layout contains all four ids.
     */
    private View setupButtons(View dashboardView)
    {
        // Reports button
        View reportsButton =  dashboardView.findViewById(R.id.reports_button);
        reportsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Free users go to the upgrade screen at the scores page index, with request code
                // 3333; other users get another installed app package launched.
                if (UserStatus.getInstance().isFreeUser()) {
                    Intent intent = new Intent(getActivity(), PremiumUpgradeActivity.class);
                    intent.putExtra("EXTRA_SCREEN_INDEX", BannerRotator.getScoresUpgradeIndex());
                    startActivityForResult(intent, 3333);
                }
                else {
                    SkyApp.getInstance().launchPackage("com.skyhawke.bighouse.dev");
                }
            }
        });


        // New Round button
        View newRoundButton =  dashboardView.findViewById(R.id.play_golf_button);

        newRoundButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // check for internet
                if (!DeviceAndParseUtils.isNetworkConnected(getActivity())) {
                    ConnectionDialogs.showNoInternetRoundDialog(getActivity());
                    return;
                }

                // prompt if gps is turned off.
                if (new GpsPromptDialog().showIfLocationDisabled(getActivity())) {
                    return;
                }

                ((HomeDashboardActivity)getActivity()).checkMembershipAndConnect();

            }

        });

        // Last Score Button
        View lastScoreButton =  dashboardView.findViewById(R.id.last_score_button);
        lastScoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                long scoreId = findLatestRoundId();

                // -1 is findLatestRoundId's marker for no eligible round, so a message dialog is
                // shown instead of launching the scorecard.
                if (scoreId == -1) {
                    MessageDialog.newInstance(
                            getActivity().getString(R.string.toast_no_latest_scorecard),
                            getActivity().getString(R.string.last_score)

                    ).show(getChildFragmentManager(), "noLatestScore");
                    return;
                }

                RoundDetailsActivity.launch(getActivity(),scoreId,false);
            }
        });

        // Demo Course button
        View demoCourseButton =  dashboardView.findViewById(R.id.demo_course_button);
        demoCourseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeDashboardActivity) getActivity()).loadDemoCourse();
            }
        });


        return dashboardView;
    }


    /**
     * Shows remaining trial days only for trial users. expire_date is compared in seconds against
     * the current time in milliseconds divided by 1000, and the difference is rounded up to whole
     * days. For example, 2.5 days left (216000 s) shows 3, and an expired trial shows 0 rather
     * than a negative count.
     */
    private void showTrialAlarm()
    {
        if (UserSettings.getInstance() == null || !UserSettings.getInstance().is_trial) {
            return;
        }

        double c = (UserSettings.getInstance().expire_date * 1.0 - new Date().getTime() * 1.0 / 1000);
        int expDays = (int)Math.ceil( c / (60 * 60 * 24));
        expDays = (expDays < 0) ? 0 : expDays;

        // The dialog appears only while the fragment is resumed and visible, because this runs
        // from an asynchronous settings callback that can finish after the user has left.
        if (isResumed() && isVisible()) {
            TrialAlarmDialog.newInstance(expDays).show(getFragmentManager(), getString(R.string.trial_alarm_title));
        }
    }

    /**
     * Queries the score table for one id, skipping rows with sync_state 2 and the demo course.
     * Rows are ordered by is_complete ascending, then by newest play_date. LIMIT 1 is appended to
     * the sort clause, so the provider returns a single row. Returns -1 when no row matches.
     */
    private long findLatestRoundId() {

        ContentResolver resolver = getActivity().getContentResolver();
        Cursor cursor = resolver.query(
                ProviderUriBuilder.buildTableUri("score"),
                new String[]{"_id"},
                "score.sync_state <> 2" +
                        " AND course_id <> " + DemoCourse.getDemoCourseId(),
                null,
                "is_complete, " +
                "play_date DESC " +
                "LIMIT 1");

        try {
            long scoreId = -1;
            if (cursor.moveToFirst()) {
                scoreId = AppDatabase.getLong(cursor, "_id");
            }
            return scoreId;
        } finally {
            // Closing in finally releases the cursor even if reading the column throws.
            cursor.close();
        }
    }

    /**
     * Reloads user settings when more than a day has passed since the last successful reload. A
     * missing timestamp defaults to 0, so the first start always reloads.
     */
    private void reloadUserIfStale()
    {
        boolean tooOld = new Date().getTime() - preferences.getLong("last_reload_user", 0) > TimeUnit.DAYS.toMillis(1);
        if (tooOld) {

            // While the reload is pending, the banner stays hidden, except when the device is
            // offline and the cached settings show a non-premium user.
            payBanner.setVisibility(View.GONE);
            if (UserSettings.getInstance() != null) {
                if (!DeviceAndParseUtils.isNetworkConnected(getActivity())) {
                    if (!UserSettings.getInstance().isPremiumUser) {
                        payBanner.setVisibility(View.VISIBLE);
                    }
                }
            }

            UserSettingsLoader.loadUserSettings(getActivity(), new UserSettingsLoader.LoadCallback() {
                @Override
                public void onSuccess() {
                    updateActionBarTitle();
                    // The timestamp is saved only on success, so a failed load is retried on the
                    // next onStart.
                    preferences.edit().putLong("last_reload_user", new Date().getTime()).apply();
                    showTrialAlarm();
                    payBanner.refreshVisibility();
                }

                @Override
                public void onError() {
                    payBanner.refreshVisibility();
                }
            });
        }
    }


    /**
     * Defers fitting until the image view has been laid out and has a size; skipped once fitted or
     * when the fragment is not attached.
     */
    private void fitBackgroundOnLayout()
    {

        if (backgroundFitted || !isAdded()) {
            return;
        }

        ViewTreeObserver observer = backgroundImage.getViewTreeObserver();

        // wait for layout so the image view has its size; the listener removes itself afterwards
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                backgroundImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                fitBackgroundImage();
                backgroundFitted = true;
            }
        });
    }

    /**
     * Crops the drawable to the view's aspect ratio and maps the crop onto the view through the
     * image matrix. Example: a 1000x2000 drawable in a 500x800 view gives ratio min(1.6, 2.0) =
     * 1.6 and a 500x800 crop scaled 1:1. The vertical shift is -1200 + min(115, 150) = -1085 and
     * the horizontal shift is -250, so the view shows a horizontally centred slice near the bottom
     * of the image.
     */
    private void fitBackgroundImage()
    {
        final float backGroundImageRatio = (backgroundImage.getHeight() * 1f) / (backgroundImage.getWidth() * 1f);
        // A zero height means the view has not been laid out yet, so the matrix is left alone.
        if (backGroundImageRatio == 0) return;

        float rawImageWidth = backgroundImage.getDrawable().getIntrinsicWidth();
        float rawImageHeight = backgroundImage.getDrawable().getIntrinsicHeight();
        float rawImageRatio = rawImageHeight / rawImageWidth;

        // Taking the smaller height-to-width ratio keeps the crop within the drawable's
        // proportions when the view is relatively taller than the image.
        float ratio = Math.min(backGroundImageRatio, rawImageRatio);



        rawImageWidth = Math.min(rawImageWidth, backgroundImage.getWidth());
        rawImageHeight = ratio * rawImageWidth;

        Matrix m = backgroundImage.getImageMatrix();
        m.setRectToRect(
                new RectF(0f, 0f, rawImageWidth, rawImageHeight),
                new RectF(0f, 0f, backgroundImage.getWidth(), backgroundImage.getHeight()),
                Matrix.ScaleToFit.FILL);


        float diff = Math.abs(rawImageHeight - backgroundImage.getDrawable().getIntrinsicHeight());
        // Shifts the drawable up by the cropped-away height, then back down by an eighth of it
        // capped at 115, so the visible slice sits a little above the bottom edge.
        m.preTranslate(0, -diff + Math.min(115, (diff * 1f /8)));

        diff = Math.abs(rawImageWidth - backgroundImage.getDrawable().getIntrinsicWidth());
        // Shifting by half the cropped-away width centres the slice horizontally.
        m.preTranslate(-(diff / 2), 0);
        backgroundImage.setImageMatrix(m);

    }

    /**
     * Sets the action bar title to the username only when settings are loaded and the listener has
     * an action bar.
     */
    private void updateActionBarTitle()
    {
        if (UserSettings.getInstance() == null) {
            return;
        }

        if (getListener().getActionBar() != null) {
            getListener().setTitle(UserSettings.getInstance().username);
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the root element's layout_* attributes are not applied
        // against the container.
        dashboardView = inflater.inflate(R.layout.fragment_home_dashboard_button, null);

        setupButtons(dashboardView);

        payBanner = (PayBanner)dashboardView.findViewById(R.id.pay_banner);
        return dashboardView;
    }


    @Override
    public void onStart() {
        super.onStart();

        preferences = AppPreferences.getPreferences(getActivity());

        bindBackgroundImage();
        reloadUserIfStale();
    }

    /**
     * Looks up the background image in the fragment's view and schedules fitting; does nothing
     * before the view exists.
     */
    void bindBackgroundImage() {
        View dashboardView = getView();
        if (dashboardView != null) {
            backgroundImage = (ImageView)dashboardView.findViewById(R.id.img_background);
            fitBackgroundOnLayout();
        }
    }
}
