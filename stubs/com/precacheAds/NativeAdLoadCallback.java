/*
 * Stand-in for the ad wrapper's native-ad load callback (Google Mobile Ads). The stand-in
 * AdManager never loads an ad, so it is never called.
 */
package com.precacheAds;

import com.google.android.gms.ads.nativead.NativeAd;

public interface NativeAdLoadCallback {
    void onLoaded(NativeAd nativeAd, DeferredAction action);
}
