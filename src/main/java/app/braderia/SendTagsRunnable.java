/*
 * Uploads a batch of tag JSON on the UI thread after showing the sync dialog. If the tracker holds
 * unsaved shots, they are posted first and SendTagsCallback runs the upload afterwards; otherwise
 * the upload starts at once.
 */
package app.braderia;

import org.json.JSONArray;

class SendTagsRunnable implements Runnable {
    final TagReaderHelper helper;
    final JSONArray array;
    final boolean sendSuccessBroadcast;

    SendTagsRunnable(TagReaderHelper helper, JSONArray array, boolean sendSuccessBroadcast) {
        this.helper = helper;
        this.array = array;
        this.sendSuccessBroadcast = sendSuccessBroadcast;
    }

    @Override
    public void run() {
        this.helper.showSyncDialog();
        if (this.helper.tracker.isUnsaved()) {
            this.helper.postTrackingRequest(new SendTagsCallback(this));
        } else {
            this.helper.sendTagsToServer(this.array, this.sendSuccessBroadcast);
        }
    }
}
