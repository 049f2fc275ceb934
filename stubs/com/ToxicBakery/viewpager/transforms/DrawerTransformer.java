package com.ToxicBakery.viewpager.transforms;

import android.view.View;

/** Stand-in for ToxicBakery's DrawerTransformer (see ABaseTransformer). */
public class DrawerTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View page, float position) {
        if (position <= 0f) {
            page.setTranslationX(0f);
        } else if (position <= 1f) {
            page.setTranslationX(-page.getWidth() / 2f * position);
        }
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
