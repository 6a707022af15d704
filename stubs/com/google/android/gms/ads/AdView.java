package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stands in for the ads SDK's banner view: an empty view that never has an ad, so a load tells its
 * listener that none was loaded.
 */
public class AdView extends View {
    AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // Fails at once, inside the call; the SDK answers later and may load an ad.
        if (listener != null) listener.onAdFailedToLoad(new LoadAdError());
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }
}
