/*
 * Strategy callbacks: request an advance to a hole, or withdraw a pending request.
 */
package app.round2;

public interface HoleAdvanceListener {
    boolean onAdvanceRequested(int hole);

    void onDismissRequested();
}
