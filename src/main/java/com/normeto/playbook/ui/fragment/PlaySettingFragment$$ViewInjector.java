/*
 * Binds the settings fragment's views to its fields and wires their listeners. inject looks up six
 * views by id in the given source through the Finder, stores four of them in the target's fields,
 * and routes switch toggles and clicks to the target's handler methods. The back and remove views
 * only get listeners and are never stored. reset nulls the same four fields that inject sets.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

public class PlaySettingFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PlaySettingFragment target, Object source) {
    View view;
    // The description string names the field and method being bound, so the Finder's error for a
    // missing view says which binding failed.
    view = finder.findRequiredView(source, R.id.play_slip_tip, "field 'mPlaySlipTip' and method 'onPlaySlipTipClicked'");
    target.mPlaySlipTip = (android.support.v7.widget.SwitchCompat) view;
    ((android.widget.CompoundButton) view).setOnCheckedChangeListener(
      new android.widget.CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(
          android.widget.CompoundButton p0,
          boolean p1
        ) {
          // Each switch has its own listener, so only the new checked state is forwarded and the
          // button argument is ignored.
          target.onPlaySlipTipClicked(p1);
        }
      });
    view = finder.findRequiredView(source, R.id.play_auto, "field 'mPlayAuto' and method 'onPlayAutoClicked'");
    target.mPlayAuto = (android.support.v7.widget.SwitchCompat) view;
    ((android.widget.CompoundButton) view).setOnCheckedChangeListener(
      new android.widget.CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(
          android.widget.CompoundButton p0,
          boolean p1
        ) {
          target.onPlayAutoClicked(p1);
        }
      });
    view = finder.findRequiredView(source, R.id.audio_list, "field 'mAudioList'");
    target.mAudioList = (android.view.ViewGroup) view;
    view = finder.findRequiredView(source, R.id.record_myself, "field 'mRecordMyself' and method 'onRecordClicked'");
    target.mRecordMyself = (android.widget.TextView) view;
    // DebouncingOnClickListener filters rapid repeat clicks, so a quick double tap normally
    // produces a single onRecordClicked call.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onRecordClicked();
        }
      });
    // The target has no fields for back and remove, so these views are looked up only to attach
    // click handlers.
    view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onBackClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.remove, "method 'onRemoveClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onRemoveClicked();
        }
      });
  }

  /**
   * Only the view fields are cleared; the listeners stay attached to the views.
   */
  public static void reset(PlaySettingFragment target) {
    target.mPlaySlipTip = null;
    target.mPlayAuto = null;
    target.mAudioList = null;
    target.mRecordMyself = null;
  }
}
