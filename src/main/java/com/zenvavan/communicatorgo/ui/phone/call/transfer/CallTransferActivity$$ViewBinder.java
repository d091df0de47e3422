/*
 * Butter Knife binder for CallTransferActivity. bind looks up the view pager and the cancel button
 * in the given source and assigns them to the target's fields, and unbind sets both to null.
 */
package com.zenvavan.communicatorgo.ui.phone.call.transfer;

import android.view.View;

import butterknife.ButterKnife;

import com.zenvavan.communicatorgo.R;

// Generated code from Butter Knife. Do not modify!
public class CallTransferActivity$$ViewBinder<T extends com.zenvavan.communicatorgo.ui.phone.call.transfer.CallTransferActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error naming the field when the layout lacks the id.
    view = finder.findRequiredView(source, R.id.activity_call_transfer_viewPager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.activity_call_transfer_viewPager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.activity_call_transfer_cancel, "field 'cancelBtn'");
    target.cancelBtn = finder.castView(view, R.id.activity_call_transfer_cancel, "field 'cancelBtn'");
  }

  @Override public void unbind(T target) {
    target.mViewPager = null;
    target.cancelBtn = null;
  }
}
