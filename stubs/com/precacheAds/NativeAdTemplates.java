/*
 * Stand-in for the ad wrapper's native-ad templates (Google Mobile Ads). No ad is ever loaded, so
 * these are never reached; each gives an empty view.
 */
package com.precacheAds;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

public final class NativeAdTemplates {
    private NativeAdTemplates() {
    }

    public static View inflateNativeAdWithMedia(Context context, NativeAd ad) {
        return new FrameLayout(context);
    }

    public static View inflateNativeAd(Context context, NativeAd ad, boolean withMedia) {
        return new FrameLayout(context);
    }
}
