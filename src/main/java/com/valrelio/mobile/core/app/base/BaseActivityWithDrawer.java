/*
 * Activity base with a navigation drawer and a set of ResumeStopListener objects that dispatchStop
 * and dispatchResume call in turn. An exception from one listener is swallowed so the rest still
 * run. A duplicate listener is kept once, and calling order is not defined. The dispatch methods
 * are public and are not called from within this class.
 */
package com.valrelio.mobile.core.app.base;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import butterknife.Bind;

import com.valrelio.skycaddie.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseActivityWithDrawer extends BaseActivity  {
  @Bind(R.id.drawer_layout)
  DrawerLayout mDrawerLayout;

  public DrawerLayout getDrawerLayout() {
    return mDrawerLayout;
  }

  private HashSet<ResumeStopListener> listeners = new HashSet();

  public void addListener (ResumeStopListener l) {
    listeners.add(l);
  }

  public void dispatchStop () {
    Set<ResumeStopListener> immutableListeners = Collections.unmodifiableSet(listeners);
    for (ResumeStopListener l : immutableListeners)
    try {
      l.onStop();
    } catch (Exception e) {
      continue;
    }
  }

  public void dispatchResume () {
    for (ResumeStopListener l : listeners)
    try {
      l.onResume();
    } catch (Exception e) {
      continue;
    }
  }

  @Override
  public void setContentView(int layoutResID) {
    // The base class's ButterKnife binding fills mDrawerLayout here, so the shadow calls below see
    // a bound view.
    super.setContentView(layoutResID);
    mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
    mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_rotated, GravityCompat.END);
  }
}
