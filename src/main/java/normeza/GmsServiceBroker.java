/*
 * Defines a broker interface with one getService call, plus a stub base class and a client proxy.
 * asInterface returns the local object when the Binder lives in this process. Otherwise it wraps
 * the Binder in ServiceBrokerProxy, which marshals the call into a Parcel and sends it as
 * transaction 46.
 */
package normeza;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.internal.GetServiceRequest;

public interface GmsServiceBroker extends IInterface {
  /**
   * Server stub implementation.
   */
  public static abstract class ServiceBrokerStub extends Binder implements GmsServiceBroker {
    public ServiceBrokerStub() {
      // Registers this object under the descriptor, so asInterface returns it directly to
      // in-process callers.
      attachInterface(this, "com.google.android.gms.common.internal.IGmsServiceBroker");
    }

    /**
     * Cast local implementations or wrap remotes in a {@linkplain ServiceBrokerProxy}.
     */
    public static GmsServiceBroker asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface iface = binder.queryLocalInterface("com.google.android.gms.common.internal.IGmsServiceBroker");
      if (iface != null && iface instanceof GmsServiceBroker) {
        return (GmsServiceBroker) iface;
      }
      return new ServiceBrokerProxy(binder);
    }

    private static class ServiceBrokerProxy implements GmsServiceBroker {
      private final IBinder remote;

      ServiceBrokerProxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void getService(GmsCallbacks callbacks, GetServiceRequest params) {
        try {
          Parcel pData = Parcel.obtain();
          Parcel pReply = Parcel.obtain();
          try {
            pData.writeInterfaceToken("com.google.android.gms.common.internal.IGmsServiceBroker");
            // A null callbacks object is written as a null Binder instead of failing.
            pData.writeStrongBinder((callbacks != null ? callbacks.asBinder() : null));
            // The 1 or 0 flag tells the receiver whether a request object follows, the same
            // pattern the callbacks stub reads for its Bundles.
            if (params != null) {
              pData.writeInt(1);
              params.writeToParcel(pData, 0);
            } else {
              pData.writeInt(0);
            }
            remote.transact(46, pData, pReply, 0);
            // Rethrows any exception the remote side recorded in the reply.
            pReply.readException();
          } finally {
            // Both Parcels return to the pool even if transact or readException throws.
            pReply.recycle();
            pData.recycle();
          }
        } catch (Throwable e) {
          // RemoteException and any other throwable leave unwrapped through sneakyThrow, since
          // getService declares no checked exceptions.
          throw sneakyThrow(e);
        }
      }

      // Rethrows any throwable unchanged without declaring it.
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
      }
    }
  }

  /**
   * Sends a service request to the broker.
   */
  public void getService(GmsCallbacks callbacks, GetServiceRequest params);
}
