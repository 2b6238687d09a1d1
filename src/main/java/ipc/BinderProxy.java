/*
 * Client-side base for a Binder interface proxy. It holds the remote IBinder and interface
 * descriptor, lets subclasses build request parcels stamped with that descriptor, and sends them
 * either as a two-way call that surfaces the remote exception or as a one-way call. Each send
 * recycles the request parcel, so a parcel from newRequestParcel serves exactly one transaction.
 */
package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected BinderProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /** Obtain a new {@link Parcel} with the interface token already written. */
    protected final Parcel newRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    protected final void transactAndRead(int method, Parcel requestParcel) throws RemoteException {
        Parcel replyParcel = Parcel.obtain();
        try {
            binder.transact(method, requestParcel, replyParcel, 0);
            // Throws any exception the remote side wrote into the reply; both parcels are still
            // recycled by the finally block.
            replyParcel.readException();
        } finally {
            requestParcel.recycle();
            replyParcel.recycle();
        }
    }

    protected final void transactOneway(int method, Parcel requestParcel) {
        try {
            // FLAG_ONEWAY does not wait for the callee, so no reply parcel is passed.
            binder.transact(method, requestParcel, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            // A RemoteException is rethrown unchecked so this method needs no throws clause.
            throw sneakyThrow(e);
        } finally {
            requestParcel.recycle();
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // T is inferred as RuntimeException at the call site, so no declaration is required; the
        // return type only lets callers write throw sneakyThrow(e).
        throw (T) throwable;
    }
}
