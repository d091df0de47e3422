/*
 * Used by ButterKnife.bind in PhoneActivity. bind looks up the pager and the tab strip by id;
 * findRequiredView fails when a view is absent. It then casts each view into the activity's
 * fields, which must not be private. unbind clears both fields.
 */
package com.zenvavan.communicatorgo.ui.phone;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.R;

public class PhoneActivity$$ViewBinder<T extends PhoneActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.activity_phone_view_pager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.activity_phone_view_pager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.activity_phone_tabs, "field 'tabLayout'");
    target.tabLayout = finder.castView(view, R.id.activity_phone_tabs, "field 'tabLayout'");
  }

  @Override public void unbind(T target) {
    target.mViewPager = null;
    target.tabLayout = null;
  }
}
