/*
 * Copies the drawer grid view, found by its id in the given source, into the helper's mEndDrawer
 * field on bind, and clears that field again on unbind.
 */
package com.valrelio.mobile.core.app.score.utils;

import android.view.View;

import butterknife.ButterKnife;

import com.valrelio.skycaddie.R;

public class HoleSelectionControlHelper$$ViewBinder implements ButterKnife.ViewBinder<HoleSelectionControlHelper> {
  @Override public void bind(ButterKnife.Finder finder, HoleSelectionControlHelper target, Object source) {
    target.mEndDrawer = finder.castView((View) finder.findRequiredView(source, R.id.hole_selection_drawer, "field 'mEndDrawer'"), R.id.hole_selection_drawer, "field 'mEndDrawer'");
  }

  @Override public void unbind(HoleSelectionControlHelper target) {
    target.mEndDrawer = null;
  }
}
