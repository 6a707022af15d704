/*
 * At class load, builds the proxy-auth Api entry: a fresh client key and the f_2 builder go into
 * the Api named "Auth.PROXY_API", whose options type is c_2. A ProxyApi implementation is exposed
 * alongside it.
 */
package com.google.android.gms.auth.a;

import com.google.android.gms.auth.api.proxy.ProxyApi;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.internal.auth.i;

public final class b_2 {
    public static final Api.ClientKey c;
    private static final Api.AbstractClientBuilder d;
    public static final Api<c_2> a;
    public static final ProxyApi b;

    static {
        Api.ClientKey key = new Api.ClientKey<>();
        c = key;
        f_2 builder = new f_2();
        d = builder;
        a = new Api<>("Auth.PROXY_API", d, c);
        b = new i();
    }
}
