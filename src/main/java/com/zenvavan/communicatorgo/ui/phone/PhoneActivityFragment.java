/*
 * Base type of the phone pager's pages; supplies a default tab title and icon that subclasses may
 * override.
 */
package com.zenvavan.communicatorgo.ui.phone;

import android.support.v4.app.Fragment;

import com.zenvavan.communicatorgo.R;

public class PhoneActivityFragment extends Fragment {

    public String getTabTitle() {
        return "PhoneActivityFragment";
    }

    public int getTabIconResId() {
        return R.drawable.ic_group_24dp;
    }
}
