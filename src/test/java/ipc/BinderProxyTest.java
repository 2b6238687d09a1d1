/*
 * Checks that transactOneway on a BinderProxy wrapping a local Binder delivers the code it was
 * given to that Binder's onTransact.
 */
package ipc;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinderProxyTest {

    @Test
    public void transactOnewaySendsTheGivenCode() {
        // A one-element array lets the anonymous Binder record the code; -1 means onTransact never
        // ran.
        int[] received = {-1};
        Binder binder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                received[0] = code;
                return true;
            }
        };
        BinderProxy proxy = new BinderProxy(binder, "test.Descriptor") { };
        proxy.transactOneway(7, proxy.newRequestParcel());
        assertEquals(7, received[0]);
    }
}
