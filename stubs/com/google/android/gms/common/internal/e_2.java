package com.google.android.gms.common.internal;

/**
 * Stands in for the Play-services client settings.
 */
public class e_2 {
}
