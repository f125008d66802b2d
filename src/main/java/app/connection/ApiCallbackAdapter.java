/*
 * Base for API callbacks that passes null to its parent's constructor. Subclasses must override
 * runOperation and setResult, because both base bodies throw AbstractMethodError.
 */
package app.connection;

import app.common.ConnectionResult;

public class ApiCallbackAdapter extends ApiCallbackBase {
    protected void runOperation() {
        throw new AbstractMethodError();
    }

    protected void setResult(ConnectionResult connectionResult, int code) {
        throw new AbstractMethodError();
    }

    protected ApiCallbackAdapter() {
        super(null);
    }
}
