/*
 * Stand-in for the ad wrapper's deferred action handed out with a loaded native ad (Google Mobile
 * Ads): the screen leaves an action to run when the ad is clicked. No ad is ever loaded here, so
 * the action is only kept.
 */
package com.precacheAds;

public class DeferredAction {
    private Runnable action;

    public void setAction(Runnable action) {
        this.action = action;
    }

    public void setCallback(Runnable action) {
        this.action = action;
    }

    public void run(Runnable action) {
        this.action = action;
    }
}
