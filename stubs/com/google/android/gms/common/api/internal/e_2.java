package com.google.android.gms.common.api.internal;

/**
 * Stands in for the Play-services connection callbacks.
 */
public interface e_2 {
}
