/*
 * Binds the views of the record-testing layout to the fields of a RecordTestingFragment and routes
 * four clickable ids to its handler methods, while reset clears the same fields again. inject
 * looks up each id in source through the Finder, casts it to the field's type, and for clickable
 * ids attaches a DebouncingOnClickListener that forwards to the fragment. The text given with each
 * lookup names the field or method that needs that view, for the error reported when the view is
 * absent.
 */
package com.normeto.playbook.ui.fragment;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class RecordTestingFragment$$ViewInjector {
  /**
   * source is passed unchanged to every finder call, so the finder decides how the ids are
   * resolved in it; target is final because the anonymous listeners capture it.
   */
  public static void inject(ButterKnife.Finder finder, final com.normeto.playbook.ui.fragment.RecordTestingFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.play, "field 'mPlayIcon' and method 'onPlayClicked'");
    target.mPlayIcon = (ImageView) view;
    // The play view is both stored in mPlayIcon and made clickable, so a tap reaches onPlayClicked
    // through the debouncing listener.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onPlayClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.play_seek, "field 'mPlaySeek'");
    target.mPlaySeek = (SeekBar) view;
    view = finder.findRequiredView(source, R.id.play_current, "field 'mPlayCurrent'");
    target.mPlayCurrent = (TextView) view;
    view = finder.findRequiredView(source, R.id.play_duration, "field 'mPlayDuration'");
    target.mPlayDuration = (TextView) view;
    view = finder.findRequiredView(source, R.id.bgm_layout, "field 'mBgmLayout'");
    target.mBgmLayout = view;
    view = finder.findRequiredView(source, R.id.bgm_seek, "field 'mBgmSeek'");
    target.mBgmSeek = (SeekBar) view;
    view = finder.findRequiredView(source, R.id.send_switch, "field 'mSendSwitch'");
    target.mSendSwitch = (SwitchCompat) view;
    view = finder.findRequiredView(source, R.id.agreement_info, "field 'mAgreement' and method 'onAgreementClicked'");
    target.mAgreement = (TextView) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onAgreementClicked();
        }
      });
    // Back and finish get only listeners and no fields, which is why reset has nothing to clear
    // for them.
    view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBackClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.finish, "method 'onFinishClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onFinishClicked();
        }
      });
  }

  /**
   * Nulls exactly the eight fields inject assigned; the listeners stay attached to the views
   * themselves.
   */
  public static void reset(com.normeto.playbook.ui.fragment.RecordTestingFragment target) {
    target.mPlayIcon = null;
    target.mPlaySeek = null;
    target.mPlayCurrent = null;
    target.mPlayDuration = null;
    target.mBgmLayout = null;
    target.mBgmSeek = null;
    target.mSendSwitch = null;
    target.mAgreement = null;
  }
}
