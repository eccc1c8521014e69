/*
 * Pager adapter over a fragment list supplied by the caller. Replacing the list and notifying
 * makes the pager drop every page and build them again from the new list.
 */
package com.veldatix.screenrecord2.readfile;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class VideoFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The list is kept by reference. A change made to it elsewhere appears only after
     * notifyDataSetChanged.
     */
    private List<Fragment> mFragments;

    public VideoFragmentStatePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    public void updateList(List<Fragment> fragments) {
        mFragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    /**
     * 列表更新后重建所有页面
     */
    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for each page makes notifyDataSetChanged remove and re-add every
        // page, even pages that did not change.
        return POSITION_NONE;
    }
}
