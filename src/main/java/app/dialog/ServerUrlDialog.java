/*
 * Lets the user view and edit the server address held by the app's server configuration. Saving a
 * non-empty value stores it. Saving an empty value switches back to the default server and raises
 * a request whose listener, ServerUrlRetry, reopens this dialog on success so another address can
 * be entered.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.EditText;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.skycaddie.R;

import app.dispatch.ActionListener;
import app.request.ParcelableRequest;
import app.request.SimpleParcelableRequest;

public class ServerUrlDialog extends DialogFragment {
    
    public static final String TAG = "d";
    
    public static ServerUrlDialog newInstance() {
        return new ServerUrlDialog();
    }
    
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final EditText editText = new EditText(getActivity());
        final SkyApp.ServerConfig serverConfig = SkyApp.ServerConfig.getInstance(getActivity());
        // The field is prefilled with the current address, so saving unchanged text stores the
        // same value again.
        editText.setText(serverConfig.getServerAddress());
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
            .setView(editText)
            .setTitle(R.string.server)
            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String input = editText.getText().toString();
                    // TextUtils treats only null or zero-length text as empty; input made only of
                    // spaces is stored as it is.
                    if (TextUtils.isEmpty(input)) {
                        SkyApp.ServerConfig.getInstance(getActivity()).useDefaultServer();
                        // The request carries message text, an action label and an icon and is
                        // handed to an ActionListener; the retry listener gets the fragment
                        // manager it needs to show a new dialog later.
                        new SimpleParcelableRequest(getString(R.string.empty_url_input), getString(R.string.change),
                            R.drawable.ic_set_server_white).setListener(
                            new ServerUrlRetry(getActivity().getFragmentManager())).accept(
                                new ActionListener(getActivity(), true));
                    } else {
                        serverConfig.setServerAddress(input);
                    }
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            }).create();
            return alertDialog;
    }
    
    public static class ServerUrlRetry
        implements ParcelableRequest.Listener {
        /**
         * Captured when Save is pressed, because this dialog may already be gone by the time the
         * request reports success.
         */
        private FragmentManager fragmentManager;
        
        public ServerUrlRetry(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }
        
        @Override
        public void onFailure(Parcelable parcelable) {}
        
        @Override
        public void onSuccess(Parcelable parcelable) {
            ServerUrlDialog.newInstance().show(this.fragmentManager, ServerUrlDialog.TAG);
        }
    }
}
