/*
 * Binder interface that delivers single Location updates across processes. The stub registers
 * itself under the descriptor in its constructor, so asInterface on a binder from this process
 * returns the stub directly and calls skip parceling. For other processes it wraps the binder in a
 * proxy that sends code 1 one-way, which onTransact decodes back into onLocationChanged.
 */
package location;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILocationListener extends IInterface {
    void onLocationChanged(Location location);

    abstract class LocationListenerStub extends Binder implements ILocationListener {
        public LocationListenerStub() {
            // Without this, queryLocalInterface would find nothing, and even local callers would
            // go through a proxy.
            attachInterface(this, "com.google.android.gms.location.ILocationListener");
        }

        public static ILocationListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.location.ILocationListener");
            if (iInterface == null || !(iInterface instanceof ILocationListener)) {
                return new LocationListenerProxy(binder);
            }
            return (ILocationListener) iInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.google.android.gms.location.ILocationListener");
                    // A leading 0 means the sender passed null, so no Location is read from the
                    // parcel.
                    onLocationChanged(data.readInt() != 0 ? Location.CREATOR.createFromParcel(data) : null);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.google.android.gms.location.ILocationListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class LocationListenerProxy implements ILocationListener {
            private IBinder remote;

            LocationListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onLocationChanged(Location location) {
                // Must mirror onTransact: the token, the presence int, then the Location. A dead
                // remote process only throws RemoteException, which is dropped, so the update is
                // lost without notice.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.location.ILocationListener");
                    if (location != null) {
                        data.writeInt(1);
                        location.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException ignored) {
                    //the remote process is gone
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
