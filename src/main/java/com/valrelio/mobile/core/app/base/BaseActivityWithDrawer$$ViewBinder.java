/*
 * Copies the required drawer_layout view into the target's mDrawerLayout when ButterKnife binds,
 * and findRequiredView fails if the layout has no such view. unbind sets the field back to null.
 */
package com.valrelio.mobile.core.app.base;

import android.view.View;

import butterknife.ButterKnife;

import com.valrelio.skycaddie.R;

public class BaseActivityWithDrawer$$ViewBinder<T extends BaseActivityWithDrawer> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawerLayout'");
    target.mDrawerLayout = finder.castView(view, R.id.drawer_layout, "field 'mDrawerLayout'");
  }

  @Override public void unbind(T target) {
    target.mDrawerLayout = null;
  }
}
