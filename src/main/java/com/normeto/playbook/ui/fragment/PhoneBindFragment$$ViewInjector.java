/*
 * Binds the views of PhoneBindFragment's layout to its fields and sends clicks on four of those
 * views to its handler methods. inject must run against the inflated view before the fragment
 * touches any field, and reset clears the fields again. Each click listener is a
 * DebouncingOnClickListener, so a rapid second tap is dropped rather than calling the handler
 * twice.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;
import com.normeto.playbook.view.PhoneEditText;

public class PhoneBindFragment$$ViewInjector {
  /**
   * Looks up each view in source through the finder. findRequiredView fails with the quoted
   * description if the layout lacks that id. It then casts the view where the field has a narrower
   * type and stores it on target.
   */
  public static void inject(ButterKnife.Finder finder, final PhoneBindFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.input_phone_layout, "field 'mInputLayout'");
    target.mInputLayout = view;
    view = finder.findRequiredView(source, R.id.input_phone, "field 'mInputPhone'");
    target.mInputPhone = (PhoneEditText) view;
    // This one view is both kept in a field and given a click handler. The same pattern repeats
    // for send_again and finish.
    view = finder.findRequiredView(source, R.id.send_phone, "field 'mSend' and method 'onSendPhone'");
    target.mSend = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onSendPhone();
        }
      });
    view = finder.findRequiredView(source, R.id.input_verify_layout, "field 'mVerifyLayout'");
    target.mVerifyLayout = view;
    view = finder.findRequiredView(source, R.id.phone_number, "field 'mPhoneNumber'");
    target.mPhoneNumber = (TextView) view;
    view = finder.findRequiredView(source, R.id.input_verify, "field 'mInputVerify'");
    target.mInputVerify = (EditText) view;
    view = finder.findRequiredView(source, R.id.send_again, "field 'mSendAgain' and method 'onSendAgainClicked'");
    target.mSendAgain = (TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onSendAgainClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.finish, "field 'mFinish' and method 'onFinishClicked'");
    target.mFinish = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onFinishClicked();
        }
      });
    // The back view only gets a click handler and is not stored in any field, which is why reset
    // has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBackClicked();
        }
      });
  }

  /**
   * Nulls every field that inject assigned, so the fragment no longer holds references to views
   * that are being torn down.
   */
  public static void reset(PhoneBindFragment target) {
    target.mInputLayout = null;
    target.mInputPhone = null;
    target.mSend = null;
    target.mVerifyLayout = null;
    target.mPhoneNumber = null;
    target.mInputVerify = null;
    target.mSendAgain = null;
    target.mFinish = null;
  }
}
