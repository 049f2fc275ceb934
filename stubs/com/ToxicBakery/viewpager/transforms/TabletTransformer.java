package com.ToxicBakery.viewpager.transforms;

import android.view.View;

/** Stand-in for ToxicBakery's TabletTransformer (see ABaseTransformer). */
public class TabletTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View page, float position) {
        // Translation is fixed at 0 in this stub, unlike the library, which shifts the page to
        // make up for the offset its tilt causes.
        page.setTranslationX(0f);
        page.setRotationY(position < 0 ? 30f * position : -30f * position);
        page.setPivotX(page.getWidth() * 0.5f);
        page.setPivotY(0f);
    }
}
