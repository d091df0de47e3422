/*
 * Base fragment that supplies a fixed tab title string and a group icon resource for a tab.
 */
package com.zenvavan.communicatorgo.ui.contacts;

import android.support.v4.app.Fragment;

import com.zenvavan.communicatorgo.R;

public class ContactsActivityFragment extends Fragment {


    public String getTabTitle() {
        return "PhoneActivityFragment";
    }

    public int getTabIconResId() {
        return R.drawable.ic_group_24dp;
    }
}
