/*
 * Shows account details, the app version and round defaults on a settings screen, and wires the
 * controls that edit them. Once the activity is created, views are bound and the round defaults
 * object is created. Next the spinners get their adapters and current values are loaded; change
 * listeners are attached last. The order matters because loadSettings reads gameSettings and
 * selects spinner positions that exist only after the adapters are set.
 */
package com.valrelio.mobile.core.app.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import activity.BaseFragment;
import app.session.RoundDefaults;
import app.session.UserStatus;
import app.preferences.AppPreferences;
import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.skycaddie.R;

public class SettingsFragment extends BaseFragment {


    @Bind(R.id.username)
    TextView mUserName;
    @Bind(R.id.membership_level)
    TextView mMembershipLevel;
    @Bind(R.id.app_version)
    TextView mAppVersion;
    @Bind(R.id.game_type_spinner)
    Spinner mGameTypeSpinner;
    @Bind(R.id.holes_count_spinner)
    Spinner mHolesCountSpinner;
    @Bind(R.id.unit_measure)
    Switch mUOM;
    @Bind(R.id.notify_friends_switcher)
    Switch mNotifyFriendsSwitcher;
    @Bind(R.id.live_scoring_block)
    View mLiveScoringBlock;
    @Bind(R.id.live_scoring_divider)
    View mLiveScoringDivider;

    /**
     * Round defaults for the current activity, created in onActivityCreated; loadSettings reads
     * the holes selection, score type and notify flag from it.
     */
    RoundDefaults gameSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, null);
    }

    private void initSpinners() {
        ArrayAdapter<CharSequence> gameTypeAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.sa_game_type, R.layout.simple_spinner_item_univers_right);

        gameTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_univers);
        mGameTypeSpinner.setAdapter(gameTypeAdapter);

        ArrayAdapter<CharSequence> holesAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.sa_holes_count, R.layout.simple_spinner_item_univers_right);

        holesAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_univers);
        mHolesCountSpinner.setAdapter(holesAdapter);

        // The live scoring block and its divider are made visible only for premium users; for
        // other users they keep the visibility set in the layout.
        if (UserStatus.getInstance().isPremiumUser()) {
            mLiveScoringBlock.setVisibility(View.VISIBLE);
            mLiveScoringDivider.setVisibility(View.VISIBLE);
        }

    }

    private void loadSettings() {
        UserSettings userSettings = UserSettings.getInstance();

        // Without user settings, the name, membership level and unit switch keep their layout
        // values, but the version and round defaults below are still loaded.
        if (userSettings != null) {

            mMembershipLevel.setText(userSettings.getPremiumLevelString());
            mUserName.setText(userSettings.username);

            boolean uom = AppPreferences.isMetric(getActivity());
            mUOM.setChecked(uom);
        }

        try {
            PackageInfo pinfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            // Shows versionName followed by versionCode in parentheses; if the package lookup
            // fails, the stack trace is printed and the version text stays unchanged.
            String versionInfo = pinfo.versionName + " (" + pinfo.versionCode + ")";
            mAppVersion.setText(versionInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // The stored holes selection is used directly as the spinner position.
        mHolesCountSpinner.setSelection(gameSettings.getHolesSelection());
        // Game types are stored 1-based, spinner positions are 0-based
        mGameTypeSpinner.setSelection(gameSettings.getScoreType() - 1);
        mNotifyFriendsSwitcher.setChecked(gameSettings.isNotifyFriends());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ButterKnife.bind(this, getView());
        gameSettings = new RoundDefaults(getActivity());

        initSpinners();
        loadSettings();
        // Listeners are attached last, so the setChecked calls in loadSettings run before any
        // change listener is registered and do not reach one.
        bindListeners();

    }


    private void bindListeners() {
        mUOM.setOnCheckedChangeListener(new UnitOfMeasureChangeListener(this));
        mHolesCountSpinner.setOnItemSelectedListener(new HolesCountSelectedListener(this));
        mNotifyFriendsSwitcher.setOnCheckedChangeListener(new NotifyFriendsChangeListener(this));
        mGameTypeSpinner.setOnItemSelectedListener(new GameTypeSelectedListener(this));


    }


}
