/*
 * Contract for a location source: start listening, take each fix, stop listening.
 */
package app.session;

import app.model.LocationFix;

public interface LocationProvider {
        void start();

        void onLocationResult(LocationFix location);

    /**
        * stop all location listening
        */
        void stop();
    }
