/*
 * Client proxy for ObjectWrapper that only carries the binder and the interface descriptor
 * matching ObjectWrapper.Stub.
 */
package app.dynamic.wrapper;

import android.os.IBinder;

import app.ads.identifier.ServiceProxy;

public final class  ObjectWrapperProxy extends ServiceProxy implements ObjectWrapper
{

    ObjectWrapperProxy(IBinder ibinder)
    {
        super(ibinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
