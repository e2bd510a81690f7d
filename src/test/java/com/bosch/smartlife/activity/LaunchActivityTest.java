package com.bosch.smartlife.activity;

import android.support.v4.view.ViewPager;

import com.bosch.smartlife.AppRunner;
import com.bosch.smartlife.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.bosch.smartlife.Ui.idle;
import static com.bosch.smartlife.Ui.next;
import static com.bosch.smartlife.Ui.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(AppRunner.class)
public class LaunchActivityTest {
    @Test
    public void firstLaunchShowsWelcomePagesThenLogInAndLaterLaunchGoesStraightToLogIn() throws Exception {
        LaunchActivity launch = open(LaunchActivity.class);
        // 2100 ms lets the launch delay pass before the pages or the log-in screen show.
        idle(2100);
        ViewPager pager = launch.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        // Page 3 is the last of the 4; only its view holds the experience button, found as the
        // pager's last child.
        pager.setCurrentItem(3, false);
        idle(100);
        pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.btnExperience).performClick();
        next(LoginActivity.class);

        // The first launch is remembered, so this second one skips the pages.
        LaunchActivity again = open(LaunchActivity.class);
        idle(2100);
        assertNull(again.findViewById(R.id.viewPager));
        next(LoginActivity.class);
    }
}
