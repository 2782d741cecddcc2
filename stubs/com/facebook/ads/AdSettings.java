// Stand-in for the Audience Network SDK (com.facebook.ads), which no registry here serves: loads no ad.
package com.facebook.ads;

public class AdSettings {
    /** The stand-in requests no ads, so test devices change nothing. */
    public static void addTestDevice(String deviceHash) {
    }
}
