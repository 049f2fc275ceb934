/*
 * Stand-in for the ad wrapper's native-ad listener (Google Mobile Ads). The stand-in AdManager
 * never shows a native ad, so it is never called.
 */
package com.precacheAds;

public abstract class NativeAdListener {
    public void onAdClosed() {
    }
}
