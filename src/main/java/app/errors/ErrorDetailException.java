/*
 * Checked exception that carries a message together with the LocationProvider it concerns, exposed
 * as a public final field.
 */
package app.errors;

import app.location.LocationProvider;

public class ErrorDetailException extends Exception {
    public final LocationProvider error;

    public ErrorDetailException(LocationProvider error, String message){
        super(message);
        this.error = error;
    }
}
