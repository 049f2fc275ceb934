/*
 * Stand-in for the view ids of the Android Onboarder intro library's screen (com.chyrta.onboarder;
 * no registry here serves it): the skip button and the next / done button.
 */
package com.chyrta.onboarder;

import android.view.View;

public final class OnboarderIds {
    public static final int skipButton = View.generateViewId();
    public static final int nextButton = View.generateViewId();

    private OnboarderIds() {
    }
}
