// Stand-in for the unavailable Facebook Audience Network SDK: no ad is served, every load reports "no fill".
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

public class NativeBannerAd extends NativeAdBase {
    public NativeBannerAd(Context context, String placementId) {
        super(context, placementId);
    }

    /**
     * Keeps only the view and ignores the icon and click views, unlike the SDK, which wires clicks
     * to them.
     */
    public void registerViewForInteraction(View view, MediaView iconView, List<View> clickViews) {
        registeredView = view;
    }
}
