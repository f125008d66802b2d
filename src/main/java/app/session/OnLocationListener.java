/*
 * Callback that receives each location fix a provider delivers.
 */
package app.session;

import app.model.LocationFix;

public interface OnLocationListener {
    void onLocation(LocationFix location);

}
