/*
 * A plain name and value string pair read through two getters.
 */
package app.multipart;

public interface NameValuePair {
    String getName();
    String getValue();
}
