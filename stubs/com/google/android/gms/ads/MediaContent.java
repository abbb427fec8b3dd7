// Stand-in for the unavailable Google Mobile Ads SDK: no ad is served, every load reports "no fill".
package com.google.android.gms.ads;

/** The media of a loaded native ad. */
public interface MediaContent {
}
