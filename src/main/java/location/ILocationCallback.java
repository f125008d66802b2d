/*
 * Binder interface that carries location results and availability changes across processes.
 * Callers turn an IBinder into an ILocationCallback with asInterface. A proxy then parcels each
 * call into a one-way transaction, and on the receiving side onTransact unpacks it and calls the
 * subclass's implementation. Both sides must agree on the descriptor string and on the codes: 1
 * for results and 2 for availability.
 */
package location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public interface ILocationCallback extends IInterface {
    void onLocationResult(LocationResult locationResult);

    void onLocationAvailability(LocationAvailability locationAvailability);

    abstract class LocationCallbackStub extends Binder implements ILocationCallback {
        /**
         * Returns null for a null binder, and the local object when the binder lives in this
         * process. Otherwise it returns a proxy that forwards calls over the binder.
         */
        public static ILocationCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.location.ILocationCallback");
            if (iInterface != null && iInterface instanceof ILocationCallback) {
                return (ILocationCallback) iInterface;
            }
            return new LocationCallbackProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query so callers can check which interface the
                // binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.google.android.gms.location.ILocationCallback");
                    return true;
                case 1:
                    // Rejects a parcel whose interface token differs. The leading int then tells
                    // whether a parcelable follows, and 0 is passed on as null.
                    data.enforceInterface("com.google.android.gms.location.ILocationCallback");
                    onLocationResult(data.readInt() != 0 ? LocationResult.CREATOR.createFromParcel(data) : null);
                    return true;
                case 2:
                    data.enforceInterface("com.google.android.gms.location.ILocationCallback");
                    onLocationAvailability(data.readInt() != 0 ? LocationAvailability.CREATOR.createFromParcel(data) : null);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class LocationCallbackProxy implements ILocationCallback {
            private IBinder remote;

            LocationCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                send(1, locationResult);
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                send(2, locationAvailability);
            }

            //one-way call to the remote binder carrying an optional parcelable argument
            private void send(int code, Parcelable argument) {
                // Writes the token, the presence flag and then the argument, which is the layout
                // onTransact reads back. One-way means there is no reply parcel and no wait for
                // the receiver, and the parcel is recycled on every path.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.location.ILocationCallback");
                    if (argument != null) {
                        data.writeInt(1);
                        argument.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException ignored) {
                    //the remote process is gone
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
