/*
 * Server-side base binder that registers itself under a descriptor and passes incoming calls to
 * handleTransaction.
 */
package ipc.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStubBase extends Binder implements IInterface {
   protected RemoteStubBase(String descriptor) {
      this.attachInterface(this, descriptor);
   }

   @Override
   public final IBinder asBinder() {
      return this;
   }

   // Subclasses override this to handle incoming calls.
   protected boolean handleTransaction(int cmd, Parcel request, Parcel response, int flags) {
      throw null;
   }

   @Override
   public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // System codes above the user range go to Binder's own handling first and reach
      // handleTransaction only if that handling does not take them. User codes must carry this
      // descriptor's token, or enforceInterface throws.
      if (code > LAST_CALL_TRANSACTION) {
         if (super.onTransact(code, data, reply, flags)) {
            return true;
         }
      } else {
         data.enforceInterface(this.getInterfaceDescriptor());
      }

      return this.handleTransaction(code, data, reply, flags);
   }
}
