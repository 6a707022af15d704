/*
 * Client-side binder proxy for AdvertisingIdService. Each method builds a request stamped with the
 * interface token and sends it under its own transaction code through
 * ServiceProxy.transactAndRead. It then reads one value from the reply and recycles the reply.
 */
package app.ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends ServiceProxy
  implements AdvertisingIdService
{
  
  AdvertisingIdServiceProxy(IBinder ibinder)
  {
    super(ibinder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
  }
  
  public final boolean setOptOut(boolean flag)
    throws RemoteException
  {
    Parcel parcel = newRequestParcel();
    ParcelHelper.writeBoolean(parcel, flag);
    // transactAndRead has already recycled the request, so from here parcel holds only the reply.
    parcel = transactAndRead(2, parcel);
    flag = ParcelHelper.readBoolean(parcel);
    parcel.recycle();
    return flag;
  }
  
  public final String getId()
    throws RemoteException
  {
    Parcel parcel = transactAndRead(1, newRequestParcel());
    String s = parcel.readString();
    parcel.recycle();
    return s;
  }
  
  public final boolean isOptedOut()
    throws RemoteException
  {
    Parcel parcel = transactAndRead(6, newRequestParcel());
    boolean flag = ParcelHelper.readBoolean(parcel);
    parcel.recycle();
    return flag;
  }
}
