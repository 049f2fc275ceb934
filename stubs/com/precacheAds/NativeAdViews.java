/*
 * Stand-in for the ad wrapper's native-ad view templates (Google Mobile Ads). No ad is ever loaded,
 * so these are never reached; each gives an empty view.
 */
package com.precacheAds;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

public final class NativeAdViews {
    private NativeAdViews() {
    }

    public static View createSmallView(Context context, NativeAd ad) {
        return new FrameLayout(context);
    }

    public static View createView(Context context, NativeAd ad, boolean withMedia) {
        return new FrameLayout(context);
    }

    public static View create(Context context, NativeAd ad, boolean withMedia) {
        return new FrameLayout(context);
    }

    public static View inflateSmallAdView(Context context, NativeAd ad) {
        return new FrameLayout(context);
    }

    public static View inflateLargeAdView(Context context, NativeAd ad, boolean withMedia) {
        return new FrameLayout(context);
    }

    public static View inflateNativeAdWithMedia(Context context, NativeAd ad) {
        return new FrameLayout(context);
    }
}
