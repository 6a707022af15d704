package com.google.android.gms.common.internal;

import java.util.Arrays;
import java.util.Objects;

/**
 * Stands in for the Play-services object helpers: a is equality, c a hash of the values.
 */
public class n {
    public static boolean a(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static int c(Object... values) {
        return Arrays.hashCode(values);
    }
}
