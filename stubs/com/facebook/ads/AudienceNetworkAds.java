// Stand-in for the Audience Network SDK (com.facebook.ads), which no registry here serves: loads no ad.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    /** Nothing to start: the stand-in has no network layer. */
    public static void initialize(Context context) {
    }

    /** The stand-in runs no separate ads process. */
    public static boolean isInAdsProcess(Context context) {
        return false;
    }
}
