// Stand-in for the unavailable Google Mobile Ads SDK: no ad is served, every load reports "no fill".
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        /**
         * The real Image also offers getUri and getScale.
         */
        public abstract Drawable getDrawable();
    }
}
