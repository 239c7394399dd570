/*
 * Binds PopupRecorder's four annotated fields to views looked up by id in the source, and clears
 * them again. ButterKnife.inject in the PopupRecorder constructor, with the inflated layout as
 * source, reaches inject here.
 */
package com.normeto.playbook.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

public class PopupRecorder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.normeto.playbook.view.PopupRecorder target, Object source) {
    View view;
    // findRequiredView fails if the id is absent from the source, and the quoted field name
    // identifies which binding failed.
    view = finder.findRequiredView(source, R.id.popup_text_tip, "field 'mTip'");
    target.mTip = (TextView) view;
    view = finder.findRequiredView(source, R.id.record_tip_icon, "field 'mTipIcon'");
    target.mTipIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.record_volume_left, "field 'mLeftVolume'");
    target.mLeftVolume = (ImageView) view;
    view = finder.findRequiredView(source, R.id.record_volume_right, "field 'mRightVolume'");
    target.mRightVolume = (ImageView) view;
  }

  /**
   * Nulls every bound field so the popup no longer references the views.
   */
  public static void reset(com.normeto.playbook.view.PopupRecorder target) {
    target.mTip = null;
    target.mTipIcon = null;
    target.mLeftVolume = null;
    target.mRightVolume = null;
  }
}
