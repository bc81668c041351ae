/*
 * Client-side base for calls over a binder. Each request starts from a parcel stamped with the
 * interface descriptor. The request then goes out either one-way or while waiting for a reply, and
 * the reply is used only to rethrow a remote exception. Both send methods recycle the request
 * parcel, so callers must not reuse it.
 */
package ipc.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxyBase implements IInterface {
   private final IBinder binder;
   private final String descriptor;

   protected RemoteProxyBase(IBinder binder, String descriptor) {
      this.binder = binder;
      this.descriptor = descriptor;
   }

   protected final void sendOneway(int cmd, Parcel args) {
      try {
         try {
            this.binder.transact(cmd, args, null, IBinder.FLAG_ONEWAY);
         } finally {
            args.recycle();
         }
      } catch (Throwable thrown) {
         // Rethrows any failure, including a checked RemoteException, without the method declaring
         // it.
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public final IBinder asBinder() {
      return this.binder;
   }

   protected final Parcel newRequestParcel() {
      Parcel p = Parcel.obtain();
      p.writeInterfaceToken(this.descriptor);
      return p;
   }

   protected final void transactForResult(int cmd, Parcel args) throws RemoteException {
      Parcel response = Parcel.obtain();

      try {
         this.binder.transact(cmd, args, response, 0);
         // Turns an exception reported by the remote side into a local throw before both parcels
         // are recycled.
         response.readException();
      } finally {
         args.recycle();
         response.recycle();
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
