/*
 * Stand-in for OnboarderPage of the Android Onboarder intro library (com.chyrta.onboarder; no
 * registry here serves it): title, description and image, with their colours and the text sizes,
 * in sp.
 */
package com.chyrta.onboarder;

public class OnboarderPage {
    final String title;
    final String description;
    final int imageRes;
    int backgroundColorRes;
    int titleColorRes;
    int descriptionColorRes;
    float titleSize = 26;
    float descriptionSize = 16;

    public OnboarderPage(String title, String description, int imageRes) {
        this.title = title;
        this.description = description;
        this.imageRes = imageRes;
    }

    public void setBackgroundColor(int colorRes) {
        backgroundColorRes = colorRes;
    }

    public void setTitleColor(int colorRes) {
        titleColorRes = colorRes;
    }

    public void setDescriptionColor(int colorRes) {
        descriptionColorRes = colorRes;
    }

    public void setTitleTextSize(float sp) {
        titleSize = sp;
    }

    public void setDescriptionTextSize(float sp) {
        descriptionSize = sp;
    }
}
