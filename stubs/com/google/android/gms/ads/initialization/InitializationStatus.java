package com.google.android.gms.ads.initialization;

/**
 * Stands in for the ads SDK's start-up status.
 */
public class InitializationStatus {
}
