package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

/**
 * Stands in for the Play-services API descriptor that the auth proxy declares: its name, client
 * builder and client key.
 */
public class a_2<O extends a_2.d_2> {
    public interface d_2 {
    }

    public interface f_2 {
    }

    public static class g_2<C extends f_2> {
    }

    public abstract static class a_3 {
        public abstract f_2 b(Context context, Looper looper, com.google.android.gms.common.internal.e_2 settings, Object options,
                com.google.android.gms.common.api.internal.e_2 callbacks, com.google.android.gms.common.api.internal.k listener);
    }

    public a_2(String name, a_3 builder, g_2 key) {
    }
}
