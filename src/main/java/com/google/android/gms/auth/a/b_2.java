package com.google.android.gms.auth.a;

import com.google.android.gms.internal.auth.i;

public final class b_2 {
    public static final com.google.android.gms.common.api.a_2.g_2 c;
    private static final com.google.android.gms.common.api.a_2.a_3 d;
    public static final com.google.android.gms.common.api.a_2<c_2> a;
    public static final com.google.android.gms.auth.api.proxy.a_2 b;

    static {
        // Order matters: c and d must be assigned before the constructor call that builds a.
        com.google.android.gms.common.api.a_2.g_2 key = new com.google.android.gms.common.api.a_2.g_2<>();
        c = key;
        f_2 builder = new f_2();
        d = builder;
        a = new com.google.android.gms.common.api.a_2<>("Auth.PROXY_API", d, c);
        b = new i();
    }
}
