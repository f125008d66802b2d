/*
 * Receives the location fix requested by DrawerActivity2.connectToServer. It stops the drawer's
 * locationHelper, then loads a round at that location, unless the activity is finishing or
 * destroyed, in which case it only dismisses the spinner.
 */
package activity;

import app.model.LocationFix;
import app.session.OnLocationListener;
import app.session.RoundLoader;

class StartRoundCallback implements OnLocationListener {

  final DrawerActivity2 drawer;
  final boolean showPrevRound;

  StartRoundCallback(DrawerActivity2 drawer,boolean showPrevRound) {
    this.drawer = drawer;
    this.showPrevRound = showPrevRound;
  }

  @Override
  public void onLocation(LocationFix location) {
    drawer.locationHelper.stop();

    if (drawer.isDestroyed() || drawer.isFinishing()) {
      drawer.dismissProgress();
    } else {
      new RoundLoader(drawer).loadRound(location.toLocation(), new StartRoundListener(this));
    }
  }

}
