// Stand-in for the unavailable Google Mobile Ads SDK: no ad is served, every load reports "no fill".
package com.google.android.gms.ads;

/** Ad events; override the ones needed. */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }
}
