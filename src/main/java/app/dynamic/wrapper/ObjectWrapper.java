/*
 * Binder interface with no methods of its own. Its Stub's asInterface returns null for null,
 * returns an ObjectWrapper found in the same process under the descriptor, or else wraps the
 * binder in an ObjectWrapperProxy.
 */
package app.dynamic.wrapper;

import android.os.IBinder;
import android.os.IInterface;

import app.services.play.base.internal.common.BaseStub;

public interface ObjectWrapper extends IInterface {

    public abstract static class Stub extends BaseStub implements ObjectWrapper
    {

        public Stub()
        {
            // This descriptor must equal the one ObjectWrapperProxy stamps on its requests.
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static ObjectWrapper asInterface(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if(iinterface instanceof ObjectWrapper)
                return (ObjectWrapper)iinterface;
            else
                return new ObjectWrapperProxy(ibinder);
        }
    }

}
