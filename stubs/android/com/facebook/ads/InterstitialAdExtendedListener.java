// Stand-in for the Facebook Audience Network SDK: ads are a service that is not rebuilt, so this
// only lets the app's code run; no ad is ever loaded or shown.
package com.facebook.ads;

/** The callbacks HDMXPlayerMyAppClass overrides. */
public interface InterstitialAdExtendedListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onRewardedAdCompleted();

    void onRewardedAdServerSucceeded();

    void onRewardedAdServerFailed();

    void onInterstitialActivityDestroyed();
}
