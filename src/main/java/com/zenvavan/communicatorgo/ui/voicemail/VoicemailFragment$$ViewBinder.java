/*
 * Wires the three required views of a VoicemailFragment layout into the fragment's fields, and
 * clears them again. bind looks up each id through the Finder, which fails with the quoted field
 * description if the view is absent, then casts the view to the field's type. unbind nulls the
 * same three fields so the fragment no longer holds on to views that are being torn down.
 */
package com.zenvavan.communicatorgo.ui.voicemail;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.R;

public class VoicemailFragment$$ViewBinder<T extends VoicemailFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fragment_voice_mail_list, "field 'listView'");
    target.listView = finder.castView(view, R.id.fragment_voice_mail_list, "field 'listView'");
    view = finder.findRequiredView(source, R.id.fragment_voice_mail_empty_view, "field 'emptyView'");
    target.emptyView = finder.castView(view, R.id.fragment_voice_mail_empty_view, "field 'emptyView'");
    view = finder.findRequiredView(source, R.id.fragment_voicemail_swipeContainer, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = finder.castView(view, R.id.fragment_voicemail_swipeContainer, "field 'swipeRefreshLayout'");
  }

  @Override public void unbind(T target) {
    target.listView = null;
    target.emptyView = null;
    target.swipeRefreshLayout = null;
  }
}
