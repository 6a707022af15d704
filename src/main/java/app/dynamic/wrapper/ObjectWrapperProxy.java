package app.dynamic.wrapper;

import android.os.IBinder;

import app.services.play.base.internal.common.BaseProxy;

public final class  ObjectWrapperProxy extends BaseProxy implements ObjectWrapper
{

    /**
     * Built by Stub.asInterface when the binder has no local interface.
     */
    ObjectWrapperProxy(IBinder ibinder)
    {
        super(ibinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
