package com.ToxicBakery.viewpager.transforms;

import android.view.View;

/** Stand-in for ToxicBakery's FlipVerticalTransformer (see ABaseTransformer). */
public class FlipVerticalTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View page, float position) {
        page.setRotationX(-180f * position);
        page.setAlpha(Math.abs(position) < 0.5f ? 1f : 0f);
        page.setPivotX(page.getWidth() * 0.5f);
        page.setPivotY(page.getHeight() * 0.5f);
    }
}
