// Stand-in for the unavailable Facebook Audience Network SDK: no ad is served, every load reports "no fill".
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** What NativeAd and NativeBannerAd share. */
public abstract class NativeAdBase implements Ad {
    View registeredView;
    private boolean destroyed;

    /**
     * The context and placement id are ignored and no request is made, unlike the SDK, which
     * requests ads for that placement.
     */
    NativeAdBase(Context context, String placementId) {
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    /** Reports no fill later on the main thread through the config's listener, unless destroyed. */
    public void loadAd(final NativeLoadAdConfig config) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && config.listener != null) {
                    config.listener.onError(NativeAdBase.this, AdError.NO_FILL);
                }
            }
        });
    }

    public void unregisterView() {
        registeredView = null;
    }

    @Override
    public void destroy() {
        destroyed = true;
        unregisterView();
    }

    /** No ad is ever loaded, so there is no text to give. */
    public String getAdvertiserName() {
        return null;
    }

    /**
     * Always null, as is the call to action, where the SDK gives the loaded ad's text.
     */
    public String getAdBodyText() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public static class NativeAdLoadConfigBuilder {
        private NativeAdListener listener;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(listener);
        }
    }

    public static class NativeLoadAdConfig {
        final NativeAdListener listener;

        NativeLoadAdConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }
}
