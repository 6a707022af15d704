package app.services.play.base.internal.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stands in for the Play-services AIDL stub base: a binder that answers for the interface of the
 * given descriptor.
 */
public class BaseStub extends Binder implements IInterface {
    public BaseStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
