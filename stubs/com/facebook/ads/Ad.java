// Stand-in for the Audience Network SDK (com.facebook.ads), which no registry here serves: loads no ad.
package com.facebook.ads;

/** An ad object, as passed to the listener callbacks. */
public interface Ad {
}
