/*
 * Binds to SGDeviceService at construction with BIND_AUTO_CREATE and keeps the resulting interface
 * until the system reports a disconnect. getService returns null before the connection arrives and
 * after it drops.
 */
package device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valrelio.mobile.core.device.SGDeviceService;

public final class DeviceServiceConnection {
    boolean bound = false;
    private DeviceService service;

    public DeviceServiceConnection(Context context) {
        context.bindService(new Intent(context, SGDeviceService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast directly, so the service must return a DeviceService object
                // from onBind within this process.
                service = (DeviceService) binder;
                bound = true;
                service.onConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bound = false;
                service = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    public DeviceService getService() {
        return service;
    }
}
