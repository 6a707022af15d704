package app.ads.identifier;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stands in for the Play-services AIDL stub base of the advertising-id service: the binder that a
 * service implementation answers calls on.
 */
public abstract class ServiceStub extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
