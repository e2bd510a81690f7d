// Stand-in for Banner 1.4's Transformer (com.youth.banner:banner): page animations for Banner.setBannerAnimation.
package com.youth.banner;

import android.support.v4.view.ViewPager;

public class Transformer {
    // pages beside the current one shrink and fade as they slide
    public static final ViewPager.PageTransformer ZoomOutSlide = (page, position) -> {
        float scale = Math.max(0.85f, 1 - Math.abs(position) * 0.15f);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(Math.max(0.5f, 1 - Math.abs(position) * 0.5f));
    };
}
