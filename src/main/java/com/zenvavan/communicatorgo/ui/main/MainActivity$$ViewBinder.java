/*
 * Binds the view with id activity_glocom_viewPager into MainActivity's mViewPager, where
 * findRequiredView fails if that view is absent, and unbind clears the field so the target no
 * longer holds the view.
 */
package com.zenvavan.communicatorgo.ui.main;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.activity_glocom_viewPager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.activity_glocom_viewPager, "field 'mViewPager'");
  }

  @Override public void unbind(T target) {
    target.mViewPager = null;
  }
}
