package com.zenvavan.communicatorgo.ui.phone;

import android.support.v4.app.FragmentManager;

import com.zenvavan.communicatorgo.ui.main.MainPagerAdapter;

import java.util.List;

/**
 * One page per fragment of the given list, in list order; the tabs are custom views, so there are
 * no page titles.
 */
public class PhonePagerAdapter extends MainPagerAdapter {

    public PhonePagerAdapter(FragmentManager fm, List<PhoneActivityFragment> fragments) {
        super(null, fm, fragments);
    }
}
