// Stand-in for the Audience Network SDK (com.facebook.ads), which no registry here serves: loads no ad.
package com.facebook.ads;

/** Why an ad failed to load. */
public class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;

    public AdError(int errorCode, String errorMessage) {
    }
}
