package com.google.android.gms.auth.api.proxy;

/**
 * Stands in for the Play-services auth proxy API.
 */
public interface a_2 {
}
