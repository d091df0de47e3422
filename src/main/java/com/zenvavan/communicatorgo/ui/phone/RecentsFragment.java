package com.zenvavan.communicatorgo.ui.phone;

/**
 * Recents page of the phone pager; it has no content yet.
 */
public class RecentsFragment extends PhoneActivityFragment {
}
