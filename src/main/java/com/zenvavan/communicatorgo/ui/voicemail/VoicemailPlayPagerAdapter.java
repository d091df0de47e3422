package com.zenvavan.communicatorgo.ui.voicemail;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * One page per voicemail of the given list. A state adapter, since the list grows with the
 * folder: pages away from the current one are removed and keep only their saved state.
 */
public class VoicemailPlayPagerAdapter extends FragmentStatePagerAdapter {

    private List<VoicemailPlayFragment> fragments;

    public VoicemailPlayPagerAdapter(FragmentManager fm, List<VoicemailPlayFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
