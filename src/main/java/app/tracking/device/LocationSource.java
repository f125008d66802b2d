/*
 * A source of location fixes; the returned value may be null.
 */
package app.tracking.device;

import app.errors.DeviceException;
import app.model.LocationFix;

public interface LocationSource {
    LocationFix readLocation() throws DeviceException;
}
