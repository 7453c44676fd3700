// Stand-in for the Facebook Audience Network SDK: ads are a service that is not rebuilt, so this
// only lets the app's code run; no ad is ever loaded or shown.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    /** Nothing to set up. */
    public static void initialize(Context context) {
    }
}
