/*
 * Backs a ViewPager with a growing list of fragments. getItem, getCount and getPageTitle all index
 * that one list, so a position is valid only while it is below the number of fragments added so
 * far.
 */
package com.dratavia.balrog.androidbalrog;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per fragment added, in the order added. A page's title is its fragment's toString().
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<Fragment>();

    public TabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * addFragment does not call notifyDataSetChanged, so a pager that has already read getCount
     * from this adapter learns of the new page only once that is called.
     */
    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).toString();
    }
}
