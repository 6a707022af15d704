/*
 * Checks the advertising-id proxy over an in-process Binder: the Service below decodes transaction
 * codes and keeps the opt-out flag, and the asserts hold only if the proxy writes the interface
 * token, sends getId as code 1, setOptOut as code 2 with the flag as an int, and isOptedOut as
 * code 6.
 */
package app.ads.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdServiceProxyTest {
    /**
     * A service binder answering as the advertising-id service numbers its calls.
     */
    static class Service extends Binder {
        boolean optedOut;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Throws unless the incoming parcel starts with this interface descriptor.
            data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            // The no-exception header comes before every payload, because the reading side checks
            // for a remote error first.
            reply.writeNoException();
            if (code == 1) reply.writeString("38400000-8cf0-11bd-b23e-10b96e40000d");
            if (code == 2) optedOut = data.readInt() != 0;
            // Code 2 answers with the flag it just stored, which is why setOptOut(true) returns
            // true.
            if (code == 2 || code == 6) reply.writeInt(optedOut ? 1 : 0);
            return true;
        }
    }

    @Test
    public void proxyGetsTheServiceAnswers() throws Exception {
        Service service = new Service();
        AdvertisingIdService proxy = AdvertisingIdServiceStub.asInterface(service);
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", proxy.getId());
        assertFalse(proxy.isOptedOut());
        assertTrue(proxy.setOptOut(true));
        assertTrue(proxy.isOptedOut());
        assertFalse(proxy.setOptOut(false));
        assertFalse(proxy.isOptedOut());
    }
}
