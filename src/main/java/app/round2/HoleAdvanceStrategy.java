/*
 * Contract shared by the GPS and index advancers: feed fixes, set the current hole, attach a
 * listener, and stop.
 */
package app.round2;

import app.model.LocationFix;
import app.round.HoleLayout;

public interface HoleAdvanceStrategy {

    void onLocation(LocationFix locationFix);

    void setHole(HoleLayout hole);

    void setListener(HoleAdvanceListener listener);

    void stop();

}
