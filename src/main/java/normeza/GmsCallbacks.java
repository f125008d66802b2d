/*
 * Defines a Binder callback interface with two methods, plus an abstract stub that turns incoming
 * transactions into calls on them. The stub registers a fixed descriptor and answers the
 * descriptor query. For codes 1 and 2 it checks the caller's token, reads the arguments in the
 * sender's order and writes a no-exception reply.
 */
package normeza;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GmsCallbacks extends IInterface {
  /**
   * Basic stub implementation to write RPC server subclasses.
   */
  public static abstract class CallbacksStub extends Binder implements GmsCallbacks {
    public CallbacksStub() {
      attachInterface(this, "com.google.android.gms.common.internal.IGmsCallbacks");
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString("com.google.android.gms.common.internal.IGmsCallbacks");
          return true;
        }

        // onPostInitComplete transaction
        case 1: {
          data.enforceInterface("com.google.android.gms.common.internal.IGmsCallbacks");
          // An int flag comes before the Bundle: zero means null, otherwise the Bundle follows.
          // Keep the reads in this order, since the Parcel is read sequentially.
          onPostInitComplete(data.readInt(), data.readStrongBinder(), (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null);
          break;
        }

        // onStatusChanged transaction
        case 2: {
          data.enforceInterface("com.google.android.gms.common.internal.IGmsCallbacks");
          onStatusChanged(data.readInt(), (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null);
          break;
        }

        default: {
          return super.onTransact(code, data, reply, flags);
        }
      }

      reply.writeNoException();

      return true;
    }
  }

  void onPostInitComplete(int statusCode, IBinder service, Bundle params);

  void onStatusChanged(int statusCode, Bundle params);
}
