// Stand-in for MagicIndicator's ViewPagerHelper (net.lucode.hackware:magicindicator): makes the indicator follow a ViewPager.
package net.lucode.hackware.magicindicator;

import android.support.v4.view.ViewPager;

public class ViewPagerHelper {
    public static void bind(final MagicIndicator magicIndicator, ViewPager viewPager) {
        magicIndicator.onPageSelected(viewPager.getCurrentItem());
        // Only page selection is passed on; the library also forwards scrolling and scroll states.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                magicIndicator.onPageSelected(position);
            }
        });
    }
}
