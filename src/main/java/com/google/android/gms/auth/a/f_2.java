/*
 * Creates the client for the proxy-auth Api. The options object passed in by the Api framework is
 * cast to c_2 and handed, with the context, looper, settings and callbacks, to the internal auth
 * client g_2.
 */
package com.google.android.gms.auth.a;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

final class f_2 extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper,
            ClientSettings settings, Object obj,
            ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
        // Options of any other non-null type throw ClassCastException here.
        c_2 options = (c_2) obj;
        return new com.google.android.gms.internal.auth.g_2(context, looper, settings, options, callbacks, listener);
    }
}
