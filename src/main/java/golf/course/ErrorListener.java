/*
 * Receives parser messages at three severities: error, warning and info.
 */
package golf.course;

public interface ErrorListener {

    void onError(String message);

    void onWarning(String message);

    void onInfo(String message);

}
