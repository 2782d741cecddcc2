// Stand-in for the Audience Network SDK (com.facebook.ads), which no registry here serves: loads no ad.
package com.facebook.ads;

/** Why an ad failed to load. */
public class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;

    final int errorCode;
    final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
