/*
 * Checks two pairs of stub and proxy base classes by binding a proxy straight to a stub's binder
 * in the same process. EchoStub records the command code, flags, argument and reply parcel of the
 * last call, showing how two-way calls and one-way sends arrive. The doubling pair checks that a
 * reply value comes back. A proxy whose descriptor differs from the stub's must be refused.
 */
package ipc.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ipc.RemoteProxy;
import app.ipc.RemoteStub;

@RunWith(RobolectricTestRunner.class)
public class BinderCallTest {
    private static final String DESCRIPTOR = "test.IEcho";

    /** Records the last call it answered. */
    static class EchoStub extends RemoteStubBase {
        /**
         * Sentinel values that show whether any call has reached the stub yet.
         */
        int code = -1;
        int flags = -1;
        Integer value = null;
        Parcel reply = null;

        EchoStub() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean handleTransaction(int cmd, Parcel request, Parcel response, int flags) {
            code = cmd;
            this.flags = flags;
            value = request.readInt();
            reply = response;
            // One-way sends arrive with no reply parcel, so the exception header is written only
            // for two-way calls.
            if (response != null) response.writeNoException();
            return true;
        }
    }

    static class EchoProxy extends RemoteProxyBase {
        EchoProxy(IBinder binder, String descriptor) {
            super(binder, descriptor);
        }

        void call(int cmd, int value) throws RemoteException {
            Parcel request = newRequestParcel();
            request.writeInt(value);
            transactForResult(cmd, request);
        }

        void send(int cmd, int value) {
            Parcel request = newRequestParcel();
            request.writeInt(value);
            sendOneway(cmd, request);
        }
    }

    /** Answers twice the number it is sent. */
    static class DoublingStub extends RemoteStub {
        DoublingStub() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean handleTransact(int code, Parcel data, Parcel reply, int flags) {
            reply.writeNoException();
            reply.writeInt(2 * data.readInt());
            return true;
        }
    }

    static class DoublingProxy extends RemoteProxy {
        DoublingProxy(IBinder remote, String descriptor) {
            super(remote, descriptor);
        }

        int twice(int value) throws RemoteException {
            Parcel request = newRequest();
            request.writeInt(value);
            Parcel reply = transact(1, request);
            int answer = reply.readInt();
            // The reply parcel returned by transact is owned here and recycled once read.
            reply.recycle();
            return answer;
        }
    }

    @Test
    public void stubAnswersTheCallAndTheOneWaySendOfAProxyOnItsBinder() throws RemoteException {
        EchoStub stub = new EchoStub();
        EchoProxy proxy = new EchoProxy(stub.asBinder(), DESCRIPTOR);
        proxy.call(3, 11);
        assertEquals(3, stub.code);
        // A two-way call carries no flags, while the one-way send below carries FLAG_ONEWAY and no
        // reply parcel.
        assertEquals(0, stub.flags);
        assertEquals(Integer.valueOf(11), stub.value);
        proxy.send(2, 12);
        assertEquals(2, stub.code);
        assertEquals(IBinder.FLAG_ONEWAY, stub.flags);
        assertEquals(Integer.valueOf(12), stub.value);
        assertNull(stub.reply);

        assertEquals(42, new DoublingProxy(new DoublingStub().asBinder(), DESCRIPTOR).twice(21));
    }

    @Test
    public void callsWithAnotherInterfaceTokenAreRefused() {
        EchoStub stub = new EchoStub();
        // The stub itself is passed as the binder, with a descriptor that differs from the one it
        // was built with.
        EchoProxy proxy = new EchoProxy(stub, "test.IOther");
        assertThrows(SecurityException.class, () -> proxy.call(3, 11));
        proxy.send(2, 12); // a one-way call reports nothing back, as across processes
        // The value staying null shows the refused one-way call never reached the handler.
        assertNull(stub.value);
        DoublingProxy other = new DoublingProxy(new DoublingStub(), "test.IOther");
        assertThrows(SecurityException.class, () -> other.twice(21));
    }
}
