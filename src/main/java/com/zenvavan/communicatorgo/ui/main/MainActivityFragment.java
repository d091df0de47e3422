/*
 * Base class for main-screen fragments that gives subclasses fields for their host activity and
 * App object, and declares callbacks for switching dialer, favorites, recents and search views or
 * replacing a fragment by phone number.
 */
package com.zenvavan.communicatorgo.ui.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zenvavan.communicatorgo.App;

public class MainActivityFragment extends Fragment
{
    protected FragmentActivity mActivity;
    protected App mApp;

    public interface PhoneActivityFragmentManager {
        void onDialerSelected();
        void replaceFragment(String phoneNumber);
        void setFavoritesShown(boolean show);
        void setRecentsShown(boolean show);
        void setSearchShown(boolean show);
    }
}
