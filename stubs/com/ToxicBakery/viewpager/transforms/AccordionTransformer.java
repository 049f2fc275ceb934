package com.ToxicBakery.viewpager.transforms;

import android.view.View;

/** Stand-in for ToxicBakery's AccordionTransformer (see ABaseTransformer). */
public class AccordionTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View page, float position) {
        page.setPivotX(position < 0 ? 0 : page.getWidth());
        page.setScaleX(position < 0 ? 1f + position : 1f - position);
    }
}
