package com.google.android.gms.auth.a;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.k;

final class f_2 extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 b(Context context, Looper looper,
            com.google.android.gms.common.internal.e_2 settings, Object obj,
            com.google.android.gms.common.api.internal.e_2 callbacks, k listener) {
        // obj must be a c_2, or this cast throws ClassCastException. Every argument goes unchanged
        // to the new g_2.
        c_2 options = (c_2) obj;
        return new com.google.android.gms.internal.auth.g_2(context, looper, settings, options, callbacks, listener);
    }
}
