/*
 * Stand-in for the view ids of the minified onboarding library (g6, an "Onboarder"-style intro
 * screen; no registry serves it). b = the skip button, c = the next / done button.
 */
package g6;

import android.view.View;

public final class h_2 {
    public static final int b = View.generateViewId();
    public static final int c = View.generateViewId();

    private h_2() {
    }
}
