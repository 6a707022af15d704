package com.google.android.gms.internal.auth;

/**
 * Stands in for the Play-services implementation of the auth proxy API.
 */
public class i implements com.google.android.gms.auth.api.proxy.a_2 {
}
