/*
 * Supplies the four pages of a launch pager, each a LaunchFragment showing one drawable; only the
 * last page shows its button.
 */
package com.bosch.smartlife.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bosch.smartlife.R;
import com.bosch.smartlife.fragment.LaunchFragment;

public class LaunchAdapter extends FragmentPagerAdapter {

    public LaunchAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new LaunchFragment().setImage(R.drawable.f1);
            case 1:
                return new LaunchFragment().setImage(R.drawable.f2);
            case 2:
                return new LaunchFragment().setImage(R.drawable.f3);
            // With getCount fixed at 4, this branch serves position 3, the final page.
            default:
                return new LaunchFragment().setImage(R.drawable.f4).showButton(true);
        }
    }

    @Override
    public int getCount() {
        return 4;
    }

}
