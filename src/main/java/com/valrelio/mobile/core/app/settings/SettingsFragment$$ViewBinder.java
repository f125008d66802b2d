/*
 * Fills the settings fragment's view fields from the given source on bind and nulls every one of
 * them on unbind. Each view is looked up as required, so if the layout lacks one of these ids the
 * bind fails and no field is left null.
 */
package com.valrelio.mobile.core.app.settings;

import android.view.View;

import butterknife.ButterKnife;

import com.valrelio.skycaddie.R;

public class SettingsFragment$$ViewBinder implements ButterKnife.ViewBinder<SettingsFragment> {
  @Override public void bind(ButterKnife.Finder finder, SettingsFragment target, Object source) {
    // castView converts the found view to the receiving field's type, such as TextView, Spinner or
    // Switch; the quoted string names the field in any failure message.
    target.mUserName = finder.castView((View) finder.findRequiredView(source, R.id.username, "field 'mUserName'"), R.id.username, "field 'mUserName'");
    target.mMembershipLevel = finder.castView((View) finder.findRequiredView(source, R.id.membership_level, "field 'mMembershipLevel'"), R.id.membership_level, "field 'mMembershipLevel'");
    target.mAppVersion = finder.castView((View) finder.findRequiredView(source, R.id.app_version, "field 'mAppVersion'"), R.id.app_version, "field 'mAppVersion'");
    target.mGameTypeSpinner = finder.castView((View) finder.findRequiredView(source, R.id.game_type_spinner, "field 'mGameTypeSpinner'"), R.id.game_type_spinner, "field 'mGameTypeSpinner'");
    target.mHolesCountSpinner = finder.castView((View) finder.findRequiredView(source, R.id.holes_count_spinner, "field 'mHolesCountSpinner'"), R.id.holes_count_spinner, "field 'mHolesCountSpinner'");
    target.mUOM = finder.castView((View) finder.findRequiredView(source, R.id.unit_measure, "field 'mUOM'"), R.id.unit_measure, "field 'mUOM'");
    target.mNotifyFriendsSwitcher = finder.castView((View) finder.findRequiredView(source, R.id.notify_friends_switcher, "field 'mNotifyFriendsSwitcher'"), R.id.notify_friends_switcher, "field 'mNotifyFriendsSwitcher'");
    // These two fields are plain View, so the found view is assigned without a cast.
    target.mLiveScoringBlock = finder.findRequiredView(source, R.id.live_scoring_block, "field 'mLiveScoringBlock'");
    target.mLiveScoringDivider = finder.findRequiredView(source, R.id.live_scoring_divider, "field 'mLiveScoringDivider'");
  }

  @Override public void unbind(SettingsFragment target) {
    target.mUserName = null;
    target.mMembershipLevel = null;
    target.mAppVersion = null;
    target.mGameTypeSpinner = null;
    target.mHolesCountSpinner = null;
    target.mUOM = null;
    target.mNotifyFriendsSwitcher = null;
    target.mLiveScoringBlock = null;
    target.mLiveScoringDivider = null;
  }
}
