/*
 * Server-side Binder base: the constructor attaches this object under the descriptor; onTransact
 * checks the interface token on call codes, then hands each request to handleTransact, which
 * returns false unless overridden.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    protected boolean handleTransact(int code, Parcel data, Parcel reply, int flags) {
        return false;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Higher codes are system transactions; those Binder itself handles return here, the
        // others still reach handleTransact.
        if (code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface(getInterfaceDescriptor());
        } else if (super.onTransact(code, data, reply, flags)) {
            return true;
        }
        return handleTransact(code, data, reply, flags);
    }
}
