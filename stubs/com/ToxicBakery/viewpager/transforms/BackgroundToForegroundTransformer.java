package com.ToxicBakery.viewpager.transforms;

import android.view.View;

/** Stand-in for ToxicBakery's BackgroundToForegroundTransformer (see ABaseTransformer). */
public class BackgroundToForegroundTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View page, float position) {
        float scale = Math.min(position < 0 ? 1f : Math.abs(1f - position), 0.5f) + 0.5f;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setPivotX(page.getWidth() * 0.5f);
        page.setPivotY(page.getHeight() * 0.5f);
        page.setTranslationX(position < 0 ? page.getWidth() * position : -page.getWidth() * position * 0.25f);
    }
}
