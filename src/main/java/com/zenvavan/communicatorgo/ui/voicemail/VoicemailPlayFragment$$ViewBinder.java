/*
 * Wires the views of an inflated voicemail playback layout into the fields of a
 * VoicemailPlayFragment, and clears them again. bind looks up each of seven views by resource id
 * and casts it to its field's type. unbind sets the same seven fields back to null, so the
 * fragment keeps no references to views it no longer shows.
 */
package com.zenvavan.communicatorgo.ui.voicemail;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.R;

public class VoicemailPlayFragment$$ViewBinder<T extends com.zenvavan.communicatorgo.ui.voicemail.VoicemailPlayFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view goes through findRequiredView and then castView. The quoted field name only labels
   * the failure report when an id is missing from source or the view has the wrong type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fragment_voicemail_play_avatar, "field 'avatar'");
    target.avatar = finder.castView(view, R.id.fragment_voicemail_play_avatar, "field 'avatar'");
    view = finder.findRequiredView(source, R.id.fragment_voicemail_play_name, "field 'name'");
    target.name = finder.castView(view, R.id.fragment_voicemail_play_name, "field 'name'");
    view = finder.findRequiredView(source, R.id.fragment_voicemail_play_details, "field 'details'");
    target.details = finder.castView(view, R.id.fragment_voicemail_play_details, "field 'details'");
    view = finder.findRequiredView(source, R.id.fragment_voicemail_play_playBtn, "field 'playPause'");
    target.playPause = finder.castView(view, R.id.fragment_voicemail_play_playBtn, "field 'playPause'");
    view = finder.findRequiredView(source, R.id.fragment_voicemail_play_seekBar, "field 'seekBar'");
    target.seekBar = finder.castView(view, R.id.fragment_voicemail_play_seekBar, "field 'seekBar'");
    view = finder.findRequiredView(source, R.id.fragment_voicemail_play_duration, "field 'duration'");
    target.duration = finder.castView(view, R.id.fragment_voicemail_play_duration, "field 'duration'");
    view = finder.findRequiredView(source, R.id.fragment_voicemail_play_output, "field 'outputSpinner'");
    target.outputSpinner = finder.castView(view, R.id.fragment_voicemail_play_output, "field 'outputSpinner'");
  }

  /**
   * Nulls exactly the fields that bind assigns, so a field added to bind needs a matching line
   * here.
   */
  @Override public void unbind(T target) {
    target.avatar = null;
    target.name = null;
    target.details = null;
    target.playPause = null;
    target.seekBar = null;
    target.duration = null;
    target.outputSpinner = null;
  }
}
