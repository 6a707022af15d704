package com.google.android.gms.internal.auth;

import android.content.Context;
import android.os.Looper;

/**
 * Stands in for the Play-services client of the auth proxy.
 */
public class g_2 implements com.google.android.gms.common.api.a_2.f_2 {
    public g_2(Context context, Looper looper, com.google.android.gms.common.internal.e_2 settings, Object options,
            com.google.android.gms.common.api.internal.e_2 callbacks, com.google.android.gms.common.api.internal.k listener) {
    }
}
