/*
 * Looks up the six views of the extension info screen by resource id, stores them in the matching
 * package-visible fields of ExtensionInfoActivity, and clears them again on unbind.
 * ButterKnife.bind(this) in the activity's onCreate runs bind, so the layout must already be set
 * by then.
 */
package com.zenvavan.communicatorgo.ui.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.R;

public class ExtensionInfoActivity$$ViewBinder<T extends ExtensionInfoActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails with an exception naming the field if the id is absent from the layout,
   * and castView fails likewise if the view's type differs from the field's.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.activity_extension_info_extension, "field 'extensionView'");
    target.extensionView = finder.castView(view, R.id.activity_extension_info_extension, "field 'extensionView'");
    view = finder.findRequiredView(source, R.id.activity_extension_info_department, "field 'department'");
    target.department = finder.castView(view, R.id.activity_extension_info_department, "field 'department'");
    view = finder.findRequiredView(source, R.id.activity_extension_info_email, "field 'email'");
    target.email = finder.castView(view, R.id.activity_extension_info_email, "field 'email'");
    view = finder.findRequiredView(source, R.id.activity_extension_info_location, "field 'location'");
    target.location = finder.castView(view, R.id.activity_extension_info_location, "field 'location'");
    view = finder.findRequiredView(source, R.id.activity_extension_info_list, "field 'list'");
    target.list = finder.castView(view, R.id.activity_extension_info_list, "field 'list'");
    view = finder.findRequiredView(source, R.id.activity_extension_info_avatar, "field 'avatar'");
    target.avatar = finder.castView(view, R.id.activity_extension_info_avatar, "field 'avatar'");
  }

  /**
   * Nulling the fields drops the activity's references to its views.
   */
  @Override public void unbind(T target) {
    target.extensionView = null;
    target.department = null;
    target.email = null;
    target.location = null;
    target.list = null;
    target.avatar = null;
  }
}
