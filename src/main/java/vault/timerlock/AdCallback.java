/*
 * Interstitial listener for ClockAct: the ad starting stops the delayed-check loop, and the ad
 * finishing opens the main screen through launchMain.
 */
package vault.timerlock;

import com.precacheAds.AdShowListener;

class AdCallback implements AdShowListener {

    final ClockAct activity;

    @Override
    public void onStarted(boolean shown) {

        activity.delayEnabled = false;
    }

    @Override
    public void onFinished(boolean shown) {

        activity.launchMain();
    }

    AdCallback(ClockAct activity) {
        this.activity = activity;
    }
}
