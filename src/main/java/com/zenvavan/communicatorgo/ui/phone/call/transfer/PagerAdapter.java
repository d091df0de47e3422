package com.zenvavan.communicatorgo.ui.phone.call.transfer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zenvavan.communicatorgo.ui.main.MainPagerAdapter;

import java.util.List;

/**
 * One page per transfer-target fragment of the given list, in list order; the tabs are custom
 * views, so there are no page titles.
 */
public class PagerAdapter extends MainPagerAdapter {

    public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(null, fm, fragments);
    }
}
