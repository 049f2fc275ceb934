/*
 * Stand-in for the ad wrapper's full-screen ad listener (Google Mobile Ads): started / finished,
 * each with whether an ad was shown.
 */
package com.precacheAds;

public interface AdShowListener {
    void onStarted(boolean shown);

    void onFinished(boolean shown);
}
