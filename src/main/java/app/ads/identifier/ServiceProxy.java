/*
 * Base class for binder client proxies. It holds the remote binder and its interface descriptor,
 * builds request parcels stamped with that descriptor, and runs synchronous transactions.
 */
package app.ads.identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ServiceProxy
  implements IInterface
{
  private final IBinder binder;
  private final String descriptor;
  
  /**
   * The request is recycled here in every case, so callers must not touch it afterwards. The
   * caller owns the returned reply and must recycle it.
   */
  protected final Parcel transactAndRead(int icode, Parcel parcel)
    throws RemoteException
  {
    Parcel parcel1 = Parcel.obtain();
    try
    {
      // Flag 0 makes the call block until the reply is filled, and readException then rethrows any
      // exception the remote side wrote into it.
      binder.transact(icode, parcel, parcel1, 0);
      parcel1.readException();
      return parcel1;
    }
    catch (RuntimeException runtimeexception)
    {
      parcel1.recycle();
      throw runtimeexception;
    }
    finally
    {
      parcel.recycle();
    }
  }
  
  protected final Parcel newRequestParcel()
  {
    Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(descriptor);
    return parcel;
  }
  
  protected ServiceProxy(IBinder ibinder, String s)
  {
    binder = ibinder;
    descriptor = s;
  }
  
  @Override
  public final IBinder asBinder()
  {
    return binder;
  }
}
