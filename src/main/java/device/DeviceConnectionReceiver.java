/*
 * Base class for listeners of two in-process device broadcasts, connected and disconnected, which
 * the static send methods post through LocalBroadcastManager. The constructor registers at once.
 * onReceive forwards each action to the matching abstract callback only while registered. register
 * and unregister toggle that flag, so either can be called repeatedly.
 */
package device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.valrelio.mobile.core.SkyApp;

public abstract class DeviceConnectionReceiver extends BroadcastReceiver {

    private final Context context;
    private boolean registered = false;

    public DeviceConnectionReceiver(Context context, boolean isConnected) {

        this.context = context;
        // Registration happens before the initial callback, and that callback runs inside this
        // constructor, so it runs before a subclass's own field initializers and constructor body.
        register();

        // isConnected lets the creator report a connection made before registration, since local
        // broadcasts sent earlier are not redelivered; it still fires only when logged in.
        if (isConnected && SkyApp.isLoggedIn()) {
            onConnected();
        }

    }

    public static void sendConnected(Context context) {
        Intent intent = new Intent("com.valrelio.mobile.core.device.ACTION_SG_DEVICE_CONNECTED");
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent);
    }

    public static void sendDisconnected(Context context) {
        Intent intent = new Intent("com.valrelio.mobile.core.device.ACTION_SG_DEVICE_DISCONNECTED");
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent);

    }

    public abstract void onConnected();
    public abstract void onDisconnected();

    public void register() {
        if (registered) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter("com.valrelio.mobile.core.device.ACTION_SG_DEVICE_CONNECTED");
        intentFilter.addAction("com.valrelio.mobile.core.device.ACTION_SG_DEVICE_DISCONNECTED");

        LocalBroadcastManager.getInstance(context)
                .registerReceiver(this, intentFilter);
        registered = true;
    }

    public void unregister() {
        if (registered) {
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(this);
        }
        registered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.valrelio.mobile.core.device.ACTION_SG_DEVICE_CONNECTED".equals(intent.getAction())) {
            if (registered) onConnected();
        } else if("com.valrelio.mobile.core.device.ACTION_SG_DEVICE_DISCONNECTED".equals(intent.getAction())) {
            if (registered) onDisconnected();
        }
    }
}
