/*
 * Shortcut constructors with defaults: no label, retry count -1, timeout 5000, not cancelable, no
 * extra.
 */
package app.request;

public class SimpleParcelableRequest extends ParcelableRequest {

    public SimpleParcelableRequest(String name) {
        super(name, null, -1, null, -1, 5000, false, null);
    }

    public SimpleParcelableRequest(String name, String description, int code) {
        super(name, description, code, null, -1, 5000, false, null);
    }
}
