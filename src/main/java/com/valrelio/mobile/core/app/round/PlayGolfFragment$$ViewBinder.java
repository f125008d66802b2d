/*
 * Connects the fragment's layout views to its fields and click handlers, and later disconnects
 * them. bind looks up each view by resource id through the Finder and casts it where the field is
 * narrower than View. It also attaches click listeners to the course selector, the start-round
 * button and the premium GPS ad button. unbind nulls every field that bind set. bind must run
 * before any fragment code reads these fields.
 */
package com.valrelio.mobile.core.app.round;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.valrelio.skycaddie.R;

public class PlayGolfFragment$$ViewBinder<T extends PlayGolfFragment> implements ViewBinder<T> {
  /**
   * findRequiredView fails when the id is absent from the inflated layout, and the quoted
   * description names the field or method in that error. So a layout that lacks one of these ids
   * cannot be bound at all.
   */
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.loading_nearby_course_progress, "field 'mLoadingNearbyCourseProgress'");
    target.mLoadingNearbyCourseProgress = view;
    // The btn_course view backs both a field and a click handler, so the raw view is kept in view
    // to receive the listener after the cast.
    view = finder.findRequiredView(source, R.id.btn_course, "field 'mCourseNameSelector' and method 'pickCourse'");
    target.mCourseNameSelector = finder.castView(view, R.id.btn_course, "field 'mCourseNameSelector'");
    view.setOnClickListener(
      new PickCourseClickListener(this, target)
    );
    target.mGpsBoost = finder.castView(finder.<View>findRequiredView(source, R.id.gps_boost, "field 'mGpsBoost'"), R.id.gps_boost, "field 'mGpsBoost'");
    target.mShotTrackingLabel = finder.castView(finder.<View>findRequiredView(source, R.id.lb_shot_tracking, "field 'mShotTrackingLabel'"), R.id.lb_shot_tracking, "field 'mShotTrackingLabel'");
    target.mHolesCountSpinner = finder.castView(finder.<View>findRequiredView(source, R.id.holes_count_spinner, "field 'mHolesCountSpinner'"), R.id.holes_count_spinner, "field 'mHolesCountSpinner'");
    target.mOnlyNineHolesView = finder.castView(finder.<View>findRequiredView(source, R.id.only_nine_holes_text, "field 'mOnlyNineHolesView'"), R.id.only_nine_holes_text, "field 'mOnlyNineHolesView'");
    target.mTeesSpinner = finder.castView(finder.<View>findRequiredView(source, R.id.tee_spinner, "field 'mTeesSpinner'"), R.id.tee_spinner, "field 'mTeesSpinner'");
    target.mGameTypeSpinner = finder.castView(finder.<View>findRequiredView(source, R.id.game_type_spinner, "field 'mGameTypeSpinner'"), R.id.game_type_spinner, "field 'mGameTypeSpinner'");
    // mStartRoundButton is declared as a plain View, so no cast is needed here.
    view = finder.findRequiredView(source, R.id.demand_round_start, "field 'mStartRoundButton' and method 'demandRoundStart'");
    target.mStartRoundButton = view;
    view.setOnClickListener(
      new DemandRoundStartClickListener(this, target)
    );
    target.mNotifyFriends = finder.castView(finder.<View>findRequiredView(source, R.id.notify_friends_switcher, "field 'mNotifyFriends'"), R.id.notify_friends_switcher, "field 'mNotifyFriends'");
    target.mPremiumGpsAd = finder.findRequiredView(source, R.id.premium_gps_ad, "field 'mPremiumGpsAd'");
    target.mPremiumGpsAdDivider = finder.findRequiredView(source, R.id.premium_gps_ad_divider, "field 'mPremiumGpsAdDivider'");
    target.mLiveScoringBlock = finder.findRequiredView(source, R.id.live_scoring_block, "field 'mLiveScoringBlock'");
    target.mLiveScoringDivider = finder.findRequiredView(source, R.id.live_scoring_divider, "field 'mLiveScoringDivider'");
    // This button only gets a click listener, and no field holds it, which is why unbind has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.premium_gps_ad_button, "method 'premiumGpsAdButton'");
    view.setOnClickListener(
      new PremiumGpsAdClickListener(this, target)
    );
  }

  /**
   * Only fields are nulled here. The click listeners stay attached to the views themselves and go
   * away with the view hierarchy.
   */
  @Override public void unbind(T target) {
    target.mLoadingNearbyCourseProgress = null;
    target.mCourseNameSelector = null;
    target.mGpsBoost = null;
    target.mShotTrackingLabel = null;
    target.mHolesCountSpinner = null;
    target.mOnlyNineHolesView = null;
    target.mTeesSpinner = null;
    target.mGameTypeSpinner = null;
    target.mStartRoundButton = null;
    target.mNotifyFriends = null;
    target.mPremiumGpsAd = null;
    target.mPremiumGpsAdDivider = null;
    target.mLiveScoringBlock = null;
    target.mLiveScoringDivider = null;
  }
}
