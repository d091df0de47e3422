package com.zenvavan.communicatorgo.ui.voicemail;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.zenvavan.communicatorgo.ui.main.MainPagerAdapter;

import java.util.List;

/**
 * One page per folder fragment of the given list, in list order; the tabs are custom views, so
 * there are no page titles.
 */
public class VoiceMailPagerAdapter extends MainPagerAdapter {

    public VoiceMailPagerAdapter(Context context, FragmentManager fm, List<VoicemailFragment> fragments) {
        super(context, fm, fragments);
    }
}
