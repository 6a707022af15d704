package com.google.android.gms.internal.auth;

import com.google.android.gms.auth.api.proxy.ProxyApi;
import com.google.android.gms.auth.api.proxy.ProxyRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

/**
 * Stands in for the Play-services implementation of the auth proxy API, a sign-in service not
 * rebuilt here: it answers no request.
 */
public class i implements ProxyApi {
    @Override
    public PendingResult<ProxyApi.SpatulaHeaderResult> getSpatulaHeader(GoogleApiClient client) {
        return null;
    }

    @Override
    public PendingResult<ProxyApi.ProxyResult> performProxyRequest(GoogleApiClient client, ProxyRequest request) {
        return null;
    }
}
