/*
 * Turns a raw IBinder into an AdvertisingIdService. A null binder gives null, and an object in the
 * same process found under the interface descriptor is returned as it is. Any other binder is
 * wrapped in an AdvertisingIdServiceProxy.
 */
package app.ads.identifier;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdvertisingIdServiceStub extends ServiceStub
  implements AdvertisingIdService
{
  public static AdvertisingIdService asInterface(IBinder ibinder)
  {
    if (ibinder == null)
    {
      return null;
    }
    IInterface iinterface = ibinder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    if (iinterface instanceof AdvertisingIdService)
    {
      return (AdvertisingIdService)iinterface;
    }
    return new AdvertisingIdServiceProxy(ibinder);
  }
}
