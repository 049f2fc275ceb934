/*
 * Onboarding screen built on OnboarderActivity with three styled slides. The skip button is turned
 * into a link that shows the bundled privacy policy. The finish button and the back press both
 * move on to a clock activity and then call AdManager.showInterstitial. The finish path starts the
 * class named in the "cmpName" preference, which ManageSpAct also reads. If that start fails, it
 * tries a fixed list of candidates and enables and saves the one it uses.
 */
package vault.timerlock;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.precacheAds.AdManager;

import com.chyrta.onboarder.OnboarderActivity;
import com.chyrta.onboarder.OnboarderIds;
import com.chyrta.onboarder.OnboarderPage;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends OnboarderActivity {

    /**
     * Tries the saved component first. Only ActivityNotFoundException triggers the fallback; other
     * exceptions from that start propagate.
     */
    private void launchClockActivity() {

        Intent targetActivity = new Intent();
        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With nothing saved, the default is ClockActivityMain.
        String componentName = sp.getString("cmpName", "vault.timerlock.ClockActivityMain");
        targetActivity.setComponent(new ComponentName(getPackageName(), componentName));
        targetActivity.putExtra("fromIntro", true);
        boolean startActSuccess = true;

        // First: try the saved component
        try {
            startActivity(targetActivity);
            finish();
        } catch (ActivityNotFoundException ignored) {
            startActSuccess = false;
        }

        // Fallback: try all possible activities
        String nameActivities[] = {"vault.timerlock.ClockActivityMain",
                "vault.timerlock.ClockActivityAudio",
                "vault.timerlock.ClockActivityWeather",
                "vault.timerlock.ClockActivityNews",
                "vault.timerlock.ClockActivity3",
                "vault.timerlock.ClockActivity2"};

        // When the first try failed go to the complete fall back
        if (!startActSuccess) {
            // The loop picks the first candidate that resolves through canHandleIntent. If none
            // resolves, the intent keeps the last candidate, ClockActivity2, and launchCmp stays
            // null, so the start is still attempted but nothing is saved.
            String launchCmp = null;
            for (String nameActivity : nameActivities) {
                targetActivity.setComponent(new ComponentName(getPackageName(), nameActivity));
                if (ManageSpAct.canHandleIntent(getApplicationContext(), targetActivity)) {
                    launchCmp = nameActivity; // to save in preference if the intent is resolved.
                    break; // yes, we can handle the intent with this activity
                }
            }

            // Now ready to open a new activity with intent
            try {
                startActivity(targetActivity);
                if (launchCmp != null) {
                    // The chosen candidate is explicitly enabled and stored in "cmpName", so the
                    // next launch starts it directly.
                    getPackageManager().setComponentEnabledSetting(
                            new ComponentName("vault.timerlock",
                                    launchCmp),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);

                    sp.edit().putString("cmpName", launchCmp).apply();
                }
                finish();
            } catch (Exception ee) {
                // Last resort: enable ClockActivityMain, save it as "cmpName" and start it. An
                // exception from this start is not caught.
                getPackageManager().setComponentEnabledSetting(
                        new ComponentName("vault.timerlock",
                                "vault.timerlock.ClockActivityMain"),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                sp.edit().putString("cmpName", "vault.timerlock.ClockActivityMain").apply();
                targetActivity.setComponent(new ComponentName(getPackageName(), "vault.timerlock.ClockActivityMain"));

                startActivity(targetActivity);
                finish();
            }
        }

        // Show interstitial
        AdManager.showInterstitial(this, null);
    }

    @Override
    public void onFinishButtonPressed() {
        launchClockActivity();
    }

    /**
     * The skip button never skips. onCreate relabels it, and pressing it only shows the privacy
     * policy.
     */
    @Override
    protected void onSkipButtonPressed() {
        showPrivacyPolicy();
    }

    /**
     * A WebView loading the bundled asset is used as the dialog content. The OK button has a null
     * listener, so it only dismisses the dialog.
     */
    public void showPrivacyPolicy() {
        // Create the WebView
        WebView webView = new WebView(this);

        // Load the local HTML file from assets folder
        webView.loadUrl("file:///android_asset/privacy.html");

        // Create and show dialog
        new MaterialAlertDialogBuilder(this)
                .setView(webView)
                .setTitle(StringRes.privacyPolicy)
                .setPositiveButton(StringRes.dialogOk, null)
                .create()
                .show();
    }


    /**
     * Always starts ClockActivityMain, without reading "cmpName" or trying the fallback list.
     * overridePendingTransition(0, 0) turns off the transition animation, and super.onBackPressed
     * then closes the intro.
     */
    @Override
    public void onBackPressed() {
        Intent targetActivity = new Intent();
        targetActivity.setComponent(new ComponentName(getPackageName(),
                "vault.timerlock.ClockActivityMain"));
        targetActivity.putExtra("fromIntro", true);
        startActivity(targetActivity);
        this.overridePendingTransition(0, 0);
        FirebaseAnalytics.getInstance(this)
                .logEvent("IntroBackPressed", null);

        super.onBackPressed();

        AdManager.showInterstitial(this, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shouldUseFloatingActionButton(true);

        // The null check covers a layout that lacks the skip button. When it exists, it is shown
        // and restyled as underlined, non-capitalised privacy policy text.
        Button bottomButton = (Button) findViewById(OnboarderIds.skipButton);
        if (bottomButton != null) {
            bottomButton.setVisibility(View.VISIBLE);

            // Set the text
            bottomButton.setText(getString(StringRes.privacyPolicy));

            // Set other properties
            bottomButton.setAllCaps(false);
            bottomButton.setGravity(Gravity.CENTER_VERTICAL);
            bottomButton.setPaintFlags(bottomButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        OnboarderPage sliderPage1 = new OnboarderPage(getString(StringRes.introTitle1),
                getString(StringRes.introDescription1),
                DrawableIds.introSlide1);
        OnboarderPage sliderPage2 = new OnboarderPage(getString(StringRes.introTitle2),
                getString(StringRes.introDescription2),
                DrawableIds.introSlide2);
        OnboarderPage sliderPage3 = new OnboarderPage(getString(StringRes.introTitle3),
                getString(StringRes.introDescription3)
                , DrawableIds.introSlide3);

        sliderPage1.setBackgroundColor(ColorIds.introSlide1);
        sliderPage2.setBackgroundColor(ColorIds.introSlide2);
        sliderPage3.setBackgroundColor(ColorIds.introSlide3);

        setActiveIndicatorColor(ColorIds.introAccent);

        List<OnboarderPage> listSlides = new ArrayList<>();
        listSlides.add(sliderPage1);
        listSlides.add(sliderPage2);
        listSlides.add(sliderPage3);

        // Every slide gets the same text colours and sizes, and this must be done before the pages
        // are handed to the library below.
        for (OnboarderPage slide : listSlides) {
            slide.setTitleColor(ColorIds.introText);
            slide.setDescriptionColor(ColorIds.introText);
            slide.setTitleTextSize(25);
            slide.setDescriptionTextSize(22);
        }

        // Called last, so the library receives fully configured pages.
        setOnboardPagesReady(listSlides);

    }
}
