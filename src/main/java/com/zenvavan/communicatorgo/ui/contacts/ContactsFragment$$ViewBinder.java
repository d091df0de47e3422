/*
 * Connects ContactsFragment's emptyView field for ButterKnife: bind looks up the required view by
 * id in the source and casts it into the field, and unbind clears the field again.
 */
package com.zenvavan.communicatorgo.ui.contacts;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.R;

public class ContactsFragment$$ViewBinder<T extends com.zenvavan.communicatorgo.ui.contacts.ContactsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fragment_contacts_empty_view, "field 'emptyView'");
    target.emptyView = finder.castView(view, R.id.fragment_contacts_empty_view, "field 'emptyView'");
  }

  @Override public void unbind(T target) {
    // Clearing the reference lets the view be released after unbinding.
    target.emptyView = null;
  }
}
