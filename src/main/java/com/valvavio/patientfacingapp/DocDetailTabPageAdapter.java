/*
 * Supplies the doctor-detail pager with a fresh Services or About fragment for each position.
 */
package com.valvavio.patientfacingapp;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pages of DoctorDetailActivity: Services and About.
 */
public class DocDetailTabPageAdapter extends FragmentStatePagerAdapter {

    private int numOfTabs;

    public DocDetailTabPageAdapter(FragmentManager fm, int numOfTabs) {
        super(fm);
        this.numOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Only position 0 gives Services; every other position gives About, so a count above 2
        // repeats About.
        if (position == 0) {
            return new DocDetailServiceTabActivity();
        }
        return new DocDetailAboutTabActivity();
    }

    @Override
    public int getCount() {
        // The count comes from the caller, not from the two page types above.
        return numOfTabs;
    }
}
