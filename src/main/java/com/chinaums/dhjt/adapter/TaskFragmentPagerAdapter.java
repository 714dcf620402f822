/*
 * Pager adapter that serves TaskFragment instances from a list the caller supplies, one page per
 * element.
 */
package com.chinaums.dhjt.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.chinaums.dhjt.fragment.TaskFragment;

import java.util.List;

public class TaskFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * The caller's list is stored as given, not copied.
     */
    private List<TaskFragment> fragments;

    public TaskFragmentPagerAdapter(FragmentManager fm, List<TaskFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment exists yet for that position, so
        // the same instance is reused afterwards.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
