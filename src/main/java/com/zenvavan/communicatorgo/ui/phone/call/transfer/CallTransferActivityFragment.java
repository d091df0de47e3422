/*
 * Fragment base with protected fields for the host transfer activity and the App instance, for
 * subclasses to use.
 */
package com.zenvavan.communicatorgo.ui.phone.call.transfer;

import android.support.v4.app.Fragment;

import com.zenvavan.communicatorgo.App;

public class CallTransferActivityFragment extends Fragment {
    protected CallTransferActivity mActivity;
    protected App mApp;

    public CallTransferActivityFragment() {
    }
}
