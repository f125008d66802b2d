/*
 * Binds the two view fields of ClubsFragment: bind looks up each required view by id in source,
 * casts it and stores it in the target, with the quoted field name labelling any failure; unbind
 * sets both fields back to null.
 */
package com.valrelio.mobile.core.app.club;

import android.view.View;

import butterknife.ButterKnife;

import com.valrelio.skycaddie.R;

public class ClubsFragment$$ViewBinder implements ButterKnife.ViewBinder<ClubsFragment> {
  @Override public void bind(ButterKnife.Finder finder, final ClubsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.label_num_clubs, "field 'mMyDeviceTitle'");
    target.mMyDeviceTitle = finder.castView(view, R.id.label_num_clubs, "field 'mMyDeviceTitle'");
    view = finder.findRequiredView(source, R.id.listview_mybag, "field 'mMyBagsListView'");
    target.mMyBagsListView = finder.castView(view, R.id.listview_mybag, "field 'mMyBagsListView'");
  }

  @Override public void unbind(ClubsFragment target) {
    target.mMyDeviceTitle = null;
    target.mMyBagsListView = null;
  }
}
