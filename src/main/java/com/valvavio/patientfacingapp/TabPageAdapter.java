/*
 * Gives MainActivity's pager a new fragment for each requested position. The page count comes from
 * the constructor argument, not from the three cases in getItem.
 */
package com.valvavio.patientfacingapp;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pages of MainActivity: Home, Assistant and Library.
 */
public class TabPageAdapter extends FragmentStatePagerAdapter {

    private int numOfTabs;

    public TabPageAdapter(FragmentManager fm, int numOfTabs) {
        super(fm);
        this.numOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new HomeTabActivity();
            case 1:
                return new AssistanceTabActivity();
            // Every position from 2 up gets a LibraryTabActivity, so a tab count above 3 repeats
            // the Library page.
            default:
                return new LibraryTabActivity();
        }
    }

    @Override
    public int getCount() {
        return numOfTabs;
    }
}
