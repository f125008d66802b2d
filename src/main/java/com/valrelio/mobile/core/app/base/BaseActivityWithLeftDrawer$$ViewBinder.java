/*
 * Binds the left drawer views of a BaseActivityWithLeftDrawer after the parent binder has bound
 * its own fields, and clears them again on unbind. The overloads typed as Object or
 * BaseActivityWithDrawer cast the target and forward to the typed ones, so a target of any other
 * class fails with ClassCastException.
 */
package com.valrelio.mobile.core.app.base;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.valrelio.skycaddie.R;

public class BaseActivityWithLeftDrawer$$ViewBinder extends BaseActivityWithDrawer$$ViewBinder {
  @Override public void bind(ButterKnife.Finder finder, BaseActivityWithDrawer target, Object source) {
    bind(finder, (BaseActivityWithLeftDrawer) target, source);
  }

  public void bind(ButterKnife.Finder finder, BaseActivityWithLeftDrawer target, Object source) {
    // The parent binder runs first, so the inherited drawer fields are set before these two.
    super.bind(finder, target, source);
    target.mLeftDrawer = finder.findRequiredView(source, R.id.left_drawer, "field 'mLeftDrawer'");
    // The view is required, so binding fails with the quoted field description if the layout lacks
    // it; castView then turns it into the ListView.
    target.mDrawerItemsListView = finder.castView(finder.<View>findRequiredView(source, R.id.drawer_list, "field 'mDrawerItemsListView'"), R.id.drawer_list, "field 'mDrawerItemsListView'");
  }

  @Override public void bind(ButterKnife.Finder finder, Object target, Object source) {
    bind(finder, (BaseActivityWithLeftDrawer) target, source);
  }

  @Override public void unbind(BaseActivityWithDrawer target) {
    unbind((BaseActivityWithLeftDrawer) target);
  }

  public void unbind(BaseActivityWithLeftDrawer target) {
    // Parent fields are cleared first, then both fields of this class are set to null.
    super.unbind(target);
    target.mLeftDrawer = null;
    target.mDrawerItemsListView = null;
  }

  @Override public void unbind(Object target) {
    unbind((BaseActivityWithLeftDrawer) target);
  }
}
