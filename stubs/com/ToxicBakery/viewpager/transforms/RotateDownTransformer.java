package com.ToxicBakery.viewpager.transforms;

import android.view.View;

/** Stand-in for ToxicBakery's RotateDownTransformer (see ABaseTransformer). */
public class RotateDownTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View page, float position) {
        page.setPivotX(page.getWidth() * 0.5f);
        page.setPivotY(page.getHeight());
        page.setRotation(-15f * position * -1.25f);
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
