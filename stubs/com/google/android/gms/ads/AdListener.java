package com.google.android.gms.ads;

/**
 * Stands in for the ads SDK's banner listener.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
