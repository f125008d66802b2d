/*
 * Message dialog that reports invalid scanned tag data; pressing OK logs the dismissal and still
 * sends the success broadcast through TagReaderHelper.
 */
package app.braderia;

import app.dialog.MessageDialog;

import com.valrelio.skycaddie.R;

public class IncorrectRecordsDialog extends MessageDialog{

	public IncorrectRecordsDialog(){

	}

	@Override public String getTitle() {
		return getString(R.string.tag_scanning);
	}

	@Override public CharSequence getMessage() {
		return getString(R.string.invalid_gametracker_data);
	}

	@Override public void onOk() {
		TagReaderHelper.log("incorrect records dialog dismissed");
		TagReaderHelper.sendSuccessBroadcast();
	}

}
