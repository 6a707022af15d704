/*
 * Options for the proxy-auth Api that wrap one Bundle; the shared default instance carries an
 * empty Bundle. a() hands out a new copy of that Bundle, and equals and hashCode follow the
 * wrapped Bundle through Objects.equal and Objects.hashCode.
 */
package com.google.android.gms.auth.a;

import android.os.Bundle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

public final class c_2 implements Api.ApiOptions.Optional {
    public static final c_2 b;
    private final Bundle f;

    static {
        Bundle bundle = new Bundle();
        c_2 options = new c_2(bundle, null);
        b = options;
    }

    public final Bundle a() {
        return new Bundle(this.f);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof c_2)) {
            return false;
        }
        c_2 other = (c_2) obj;
        return Objects.equal(this.f, other.f);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.f);
    }

    /**
     * The second argument is not read; the default instance passes null.
     */
    c_2(Bundle bundle, g_2 ignored) {
        this.f = bundle;
    }
}
