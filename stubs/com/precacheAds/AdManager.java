/*
 * Stand-in for the app's ad wrapper around Google Mobile Ads (interstitial, native, banner and
 * pending ads). Ads are an outside service: nothing is ever loaded, ready or shown. Where a caller
 * waits for the end of an ad, the listener hears at once that none was shown.
 */
package com.precacheAds;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.function.BiConsumer;

public final class AdManager {
    private AdManager() {
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static void showInterstitial(Activity activity, AdShowListener listener) {
        notShown(listener);
    }

    public static void showAd(Activity activity, AdShowListener listener) {
        notShown(listener);
    }

    public static void showPendingAd(Activity activity, AdShowListener listener) {
        notShown(listener);
    }

    public static void showInterstitialWithInterval(Activity activity, Runnable onDone) {
        if (onDone != null) {
            onDone.run();
        }
    }

    public static void clearCachedInterstitial() {
    }

    public static void loadBanner(Activity activity, boolean collapsible, ViewGroup container) {
    }

    /** Returns whether a native-ad request was started: never. */
    public static boolean requestNativeAd(LifecycleOwner owner, NativeAdLoadCallback callback) {
        return false;
    }

    public static void loadNativeAd(Activity activity, BiConsumer<NativeAd, NativeAdHolder> callback) {
    }

    public static void showNativeAd(Activity activity, LifecycleOwner owner, FrameLayout container,
                                    boolean refresh, NativeAdListener listener, boolean small) {
    }

    public static void attachView(ViewGroup container, View adView) {
    }

    public static void showNativeView(ViewGroup container, View adView) {
    }

    private static void notShown(AdShowListener listener) {
        if (listener != null) {
            listener.onFinished(false);
        }
    }
}
