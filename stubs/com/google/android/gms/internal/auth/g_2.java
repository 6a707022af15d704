package com.google.android.gms.internal.auth;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * Stands in for the Play-services client of the auth proxy, a sign-in service not rebuilt here: it
 * names the service it would bind to and reads no interface from it.
 */
public class g_2 extends GmsClient<IInterface> {
    public g_2(Context context, Looper looper, ClientSettings settings, Object options,
            ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
        super(context, looper, 16, settings, callbacks, listener);
    }

    @Override
    protected String getServiceDescriptor() {
        return "com.google.android.gms.auth.api.internal.IAuthService";
    }

    @Override
    protected String getStartServiceAction() {
        return "com.google.android.gms.auth.service.START";
    }

    @Override
    protected IInterface createServiceInterface(IBinder binder) {
        return null;
    }
}
