/*
 * Stand-in for the ad wrapper's holder of a loaded native ad (Google Mobile Ads). No ad is ever
 * loaded here.
 */
package com.precacheAds;

public class NativeAdHolder {
}
