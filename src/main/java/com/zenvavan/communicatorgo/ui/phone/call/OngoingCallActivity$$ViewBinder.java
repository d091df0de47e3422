/*
 * Fills every @Bind field of the in-call activity with the view found for its id under the given
 * source, and clears the same fields on unbind. findRequiredView is used for every id, so a layout
 * missing any one of them fails binding outright instead of leaving a null field. castView
 * converts each view to the field's declared type and passes the field description for error
 * messages when the type does not match. callInfo takes the found view directly because its field
 * is declared as a plain View. The set of fields matches the @Bind declarations on the activity,
 * so a new @Bind field needs a matching pair of lines here and a null assignment in unbind.
 */
package com.zenvavan.communicatorgo.ui.phone.call;

import android.view.View;

import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.R;

/**
 * The type parameter bounded by the activity lets the binder serve the activity and any subclass
 * of it.
 */
public class OngoingCallActivity$$ViewBinder<T extends OngoingCallActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each field is bound in two steps: a required lookup by id, then a cast to the field's type,
    // using the same description string for both.
    view = finder.findRequiredView(source, R.id.fragment_call_mute, "field 'mute'");
    target.mute = finder.castView(view, R.id.fragment_call_mute, "field 'mute'");
    view = finder.findRequiredView(source, R.id.fragment_call_hold, "field 'holdCall'");
    target.holdCall = finder.castView(view, R.id.fragment_call_hold, "field 'holdCall'");
    view = finder.findRequiredView(source, R.id.fragment_call_keypad, "field 'keypad'");
    target.keypad = finder.castView(view, R.id.fragment_call_keypad, "field 'keypad'");
    view = finder.findRequiredView(source, R.id.fragment_call_transfer, "field 'transfer'");
    target.transfer = finder.castView(view, R.id.fragment_call_transfer, "field 'transfer'");
    view = finder.findRequiredView(source, R.id.fragment_call_audioSettings, "field 'audioSettings'");
    target.audioSettings = finder.castView(view, R.id.fragment_call_audioSettings, "field 'audioSettings'");
    view = finder.findRequiredView(source, R.id.fragment_call_hangup, "field 'hangup'");
    target.hangup = finder.castView(view, R.id.fragment_call_hangup, "field 'hangup'");
    view = finder.findRequiredView(source, R.id.fragment_call_speaker, "field 'speaker'");
    target.speaker = finder.castView(view, R.id.fragment_call_speaker, "field 'speaker'");
    view = finder.findRequiredView(source, R.id.fragment_call_bluetooth, "field 'bluetooth'");
    target.bluetooth = finder.castView(view, R.id.fragment_call_bluetooth, "field 'bluetooth'");
    view = finder.findRequiredView(source, R.id.fragment_call_number, "field 'numberLabel'");
    target.numberLabel = finder.castView(view, R.id.fragment_call_number, "field 'numberLabel'");
    view = finder.findRequiredView(source, R.id.fragment_call_avatar, "field 'avatar'");
    target.avatar = finder.castView(view, R.id.fragment_call_avatar, "field 'avatar'");
    view = finder.findRequiredView(source, R.id.fragment_call_keypadLayout, "field 'dialpad'");
    target.dialpad = finder.castView(view, R.id.fragment_call_keypadLayout, "field 'dialpad'");
    view = finder.findRequiredView(source, R.id.fragment_call_dialpadWrapper, "field 'dialpadWrapper'");
    target.dialpadWrapper = finder.castView(view, R.id.fragment_call_dialpadWrapper, "field 'dialpadWrapper'");
    view = finder.findRequiredView(source, R.id.fragment_call_keypadFeedback, "field 'dialpadFeedback'");
    target.dialpadFeedback = finder.castView(view, R.id.fragment_call_keypadFeedback, "field 'dialpadFeedback'");
    view = finder.findRequiredView(source, R.id.fragment_call_chronometer, "field 'chronometer'");
    target.chronometer = finder.castView(view, R.id.fragment_call_chronometer, "field 'chronometer'");
    view = finder.findRequiredView(source, R.id.fragment_call_info, "field 'callInfo'");
    // No cast is needed here, since the field type is View.
    target.callInfo = view;
  }

  @Override
  public void unbind(T target) {
    target.mute = null;
    target.holdCall = null;
    target.keypad = null;
    target.transfer = null;
    target.audioSettings = null;
    target.hangup = null;
    target.speaker = null;
    target.bluetooth = null;
    target.numberLabel = null;
    target.avatar = null;
    target.dialpad = null;
    target.dialpadWrapper = null;
    target.dialpadFeedback = null;
    target.chronometer = null;
    target.callInfo = null;
  }
}
