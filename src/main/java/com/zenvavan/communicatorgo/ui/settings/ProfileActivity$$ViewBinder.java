/*
 * Generated binder that looks up the serverAddress and username views by id in the given source
 * and assigns them to the matching ProfileActivity fields; unbind clears both fields.
 */
package com.zenvavan.communicatorgo.ui.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class ProfileActivity$$ViewBinder<T extends com.zenvavan.communicatorgo.ui.settings.ProfileActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails, naming the field in its message, when no view with this id is
    // present in the source.
    view = finder.findRequiredView(source, R.id.activity_profile_serverAddress, "field 'serverAddress'");
    target.serverAddress = finder.castView(view, R.id.activity_profile_serverAddress, "field 'serverAddress'");
    view = finder.findRequiredView(source, R.id.activity_profile_username, "field 'username'");
    target.username = finder.castView(view, R.id.activity_profile_username, "field 'username'");
  }

  @Override public void unbind(T target) {
    // Nulling the fields releases the activity's references to the bound views.
    target.serverAddress = null;
    target.username = null;
  }
}
