package com.zenvavan.communicatorgo.ui.phone.call;

import android.support.v4.app.DialogFragment;

/**
 * Call volume controls; it has no content yet.
 */
public class CallVolumeControlFragment extends DialogFragment {
    public static final String TAG = CallVolumeControlFragment.class.getSimpleName();
}
