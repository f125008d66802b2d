/*
 * Continues a queued tag upload after the unsaved tracked round has been posted: a true result
 * clears the tracker's unsaved flag, and the upload proceeds either way.
 */
package app.braderia;

import app.util3.CompletionCallback;

class SendTagsCallback implements CompletionCallback<Boolean> {
    final SendTagsRunnable runnable;

    SendTagsCallback(SendTagsRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onComplete(Boolean ok) {
        if (ok.booleanValue()) {
            this.runnable.helper.tracker.clearUnsaved();
        }
        this.runnable.helper.sendTagsToServer(this.runnable.array, this.runnable.sendSuccessBroadcast);
    }
}
