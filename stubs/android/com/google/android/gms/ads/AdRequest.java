// Stand-in for Google Mobile Ads (play-services-ads): ads are a service that is not rebuilt, so
// this only lets the app's code and layouts run; nothing is loaded.
package com.google.android.gms.ads;

/** An empty ad request. */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
