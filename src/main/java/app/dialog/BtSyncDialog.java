/*
 * Frameless dialog anchored at the bottom of the screen that shows Bluetooth sync progress and
 * lets the user ask for the sync to stop. The creator passes an initial message and a Handler,
 * which is wrapped in a Messenger and stored in the arguments; the delay button sends its request
 * through that Messenger. showMessage can push text and button visibility before or after the view
 * exists, and early updates are held in fields and applied in onCreateView.
 */
package app.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valrelio.skycaddie.R;

public class BtSyncDialog extends DialogFragment {
    
    private TextView messageView;
    private Button delayButton;
    /**
     * Latest text from a showMessage call made before the view existed; it replaces the argument
     * message once the view is built.
     */
    private String pendingMessage = null;
    /**
     * Set only when an early showMessage call asked for the delay button, so onCreateView can make
     * the button visible.
     */
    private boolean messagePending = false;
    private Messenger messenger;
    private TextView syncMessageView;
    
    public static BtSyncDialog newInstance(final String message, final Handler handler) {
        final BtSyncDialog fragment = new BtSyncDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putParcelable("message_handler", new Messenger(handler));
        fragment.setArguments(args);
        return fragment;
    }
    
    private void applyWindowLayout() {
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        final WindowManager.LayoutParams wlp = getDialog().getWindow().getAttributes();
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(wlp);
    }
    
    /**
     * Updates go straight to the views when they exist and are held otherwise. Passing
     * showDelayBtn as false never hides a button that is already visible.
     */
    public void showMessage(final String message, boolean showDelayBtn) {
        if (getView() != null) {
            messageView.setText(message);
            if (showDelayBtn) {
                delayButton.setVisibility(View.VISIBLE);
            }
        } else {
            // The view is not ready yet, store the message to show later when the view is created.
            pendingMessage = message;
            if (showDelayBtn) {
                messagePending = true;
            }
        }
    }
    
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the default dialog frame so the inflated layout and the given theme
        // control the look.
        setStyle(STYLE_NO_FRAME, R.style.BtConnectDialog);
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_bt_connect, container, false);
        messageView = view.findViewById(R.id.bt_pair_message);
        Bundle args = getArguments();
        // The argument text is set first so that held text from showMessage, when present,
        // replaces it.
        messageView.setText(args.getString("message"));
        
        if (pendingMessage != null) {
            messageView.setText(pendingMessage);
        }
        
        syncMessageView = view.findViewById(R.id.stop_sync_message);
        
        delayButton = view.findViewById(R.id.bt_pair_delay_button);
        delayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the waiting text and hides the button, then posts the stop request
                // to the creator's handler.
                messageView.setText(getString(R.string.wait_finish_sync));
                delayButton.setVisibility(View.GONE);
                syncMessageView.setVisibility(View.VISIBLE);
                Message message = Message.obtain();
                // Asks the handler to stop the sync
                message.what = 111;
                try {
                    messenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        
        if (messagePending) {
            delayButton.setVisibility(View.VISIBLE);
        }
        
        applyWindowLayout();
        
        // The click listener reads this field only when pressed, so assigning it after the
        // listener is registered still gives it the Messenger.
        messenger = args.getParcelable("message_handler");
        
        return view;
    }
    
}
