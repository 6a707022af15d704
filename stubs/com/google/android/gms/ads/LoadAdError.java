package com.google.android.gms.ads;

/**
 * Stands in for the ads SDK's load error: there is no ad service here.
 */
public class LoadAdError {
    @Override
    public String toString() {
        return "No ad: the ad service is a stand-in";
    }
}
