/*
 * Binds the one required ViewPager in VoicemailPlayActivity's layout to mViewPager, failing
 * through the Finder if the id is missing; unbind nulls the field again.
 */
package com.zenvavan.communicatorgo.ui.voicemail;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.R;

public class VoicemailPlayActivity$$ViewBinder<T extends VoicemailPlayActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.activity_voicemail_play_viewPager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.activity_voicemail_play_viewPager, "field 'mViewPager'");
  }

  @Override public void unbind(T target) {
    target.mViewPager = null;
  }
}
