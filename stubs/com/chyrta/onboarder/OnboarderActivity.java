/*
 * Stand-in for OnboarderActivity of the Android Onboarder intro library (com.chyrta.onboarder; no
 * registry here serves it): one page at a time over the page's background colour, a row of dots,
 * a skip button (OnboarderIds.skipButton) and a next button (OnboarderIds.nextButton) that reads
 * "Done" on the last page. setOnboardPagesReady(pages) sets the pages,
 * setActiveIndicatorColor(colorRes) the colour of the current dot,
 * shouldUseFloatingActionButton(true) hides the skip button (the library's floating-button style).
 */
package com.chyrta.onboarder;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages change only through show(), which setOnboardPagesReady and the next button call; the user
 * cannot swipe between pages, unlike the library, which holds them in a ViewPager.
 */
public abstract class OnboarderActivity extends AppCompatActivity {
    private final List<OnboarderPage> pages = new ArrayList<>();
    private int current;
    private int dotColorRes;
    private LinearLayout root;
    private ImageView image;
    private TextView title;
    private TextView description;
    private LinearLayout dots;
    private Button skipButton;
    private Button nextButton;

    /** Done on the last page. */
    public abstract void onFinishButtonPressed();

    /** Skip. */
    protected void onSkipButtonPressed() {
        onFinishButtonPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(24);
        root.setPadding(pad, pad, pad, pad);

        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        description = new TextView(this);
        description.setGravity(Gravity.CENTER);
        root.addView(description);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        skipButton = new Button(this);
        skipButton.setId(OnboarderIds.skipButton);
        skipButton.setText("Skip");
        skipButton.setOnClickListener(v -> onSkipButtonPressed());
        bar.addView(skipButton);
        dots = new LinearLayout(this);
        dots.setGravity(Gravity.CENTER);
        bar.addView(dots, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        nextButton = new Button(this);
        nextButton.setId(OnboarderIds.nextButton);
        nextButton.setOnClickListener(v -> {
            if (current < pages.size() - 1) {
                show(current + 1);
            } else {
                onFinishButtonPressed();
            }
        });
        bar.addView(nextButton);
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** The library's floating-button style hides the skip button. */
    public void shouldUseFloatingActionButton(boolean floatingButton) {
        skipButton.setVisibility(floatingButton ? View.GONE : View.VISIBLE);
    }

    public void setActiveIndicatorColor(int colorRes) {
        dotColorRes = colorRes;
    }

    public void setOnboardPagesReady(List<OnboarderPage> newPages) {
        pages.clear();
        pages.addAll(newPages);
        dots.removeAllViews();
        for (int i = 0; i < pages.size(); i++) {
            TextView dot = new TextView(this);
            dot.setText("\u25CF");
            dot.setPadding(dp(4), 0, dp(4), 0);
            dots.addView(dot);
        }
        if (!pages.isEmpty()) {
            show(0);
        }
    }

    private void show(int index) {
        current = index;
        OnboarderPage page = pages.get(index);
        if (page.backgroundColorRes != 0) {
            root.setBackgroundColor(ContextCompat.getColor(this, page.backgroundColorRes));
        }
        image.setImageResource(page.imageRes);
        title.setText(page.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, page.titleSize);
        description.setText(page.description);
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, page.descriptionSize);
        if (page.titleColorRes != 0) {
            title.setTextColor(ContextCompat.getColor(this, page.titleColorRes));
        }
        if (page.descriptionColorRes != 0) {
            description.setTextColor(ContextCompat.getColor(this, page.descriptionColorRes));
        }
        for (int i = 0; i < dots.getChildCount(); i++) {
            TextView dot = (TextView) dots.getChildAt(i);
            dot.setTextColor(i == index && dotColorRes != 0
                    ? ContextCompat.getColor(this, dotColorRes) : 0x80FFFFFF);
        }
        nextButton.setText(index == pages.size() - 1 ? "Done" : "Next");
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
