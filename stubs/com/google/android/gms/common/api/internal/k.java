package com.google.android.gms.common.api.internal;

/**
 * Stands in for the Play-services connection-failure listener.
 */
public interface k {
}
