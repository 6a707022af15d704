/*
 * Binder interface for a remote service that returns an id and reads or sets an opt-out flag.
 */
package app.ads.identifier;

import android.os.IInterface;
import android.os.RemoteException;

public abstract interface AdvertisingIdService extends IInterface
{

    boolean setOptOut(boolean flag)
            throws RemoteException;

    String getId()
            throws RemoteException;

    boolean isOptedOut()
            throws RemoteException;

}
