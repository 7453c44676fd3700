// Stand-in for the Facebook Audience Network SDK: ads are a service that is not rebuilt, so this
// only lets the app's code run; no ad is ever loaded or shown.
package com.facebook.ads;

import android.content.Context;

/** An interstitial that never finishes loading, so every launch takes the code's no-ad path. */
public class InterstitialAd implements Ad {
    public InterstitialAd(Context context, String placementId) {
    }

    /** Loads nothing. */
    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    /** Shows nothing. */
    public void show() {
    }

    /** The listener is never called, since no ad is shown. */
    public void setAdListener(InterstitialAdExtendedListener listener) {
    }
}
