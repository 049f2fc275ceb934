/*
 * Stand-in for Google Mobile Ads' NativeAd (play-services-ads). Ads are an outside service; no
 * instance is ever made here.
 */
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public void destroy() {
    }
}
