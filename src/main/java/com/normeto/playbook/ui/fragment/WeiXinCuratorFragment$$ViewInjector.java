/*
 * Binds the curator screen's views to a WeiXinCuratorFragment. inject looks up each view in source
 * by resource id and stores ten of them in the target's fields. It also gives six views debounced
 * click listeners that call the matching target method; store_entry is both stored and clickable.
 * The text passed with each lookup names the field or method that needs the view, and ButterKnife
 * reports it if that view is missing. reset nulls the same ten fields.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class WeiXinCuratorFragment$$ViewInjector {
  /**
   * Each findRequiredView call must succeed, so the inflated layout has to contain every id used
   * here. The fields are written before any listener is attached, so a click handler that reads
   * them finds them already set.
   */
  public static void inject(ButterKnife.Finder finder, final com.normeto.playbook.ui.fragment.WeiXinCuratorFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_nickname, "field 'mNickName'");
    target.mNickName = (TextView) view;
    view = finder.findRequiredView(source, R.id.user_image, "field 'mImage'");
    target.mImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.store_member_value, "field 'mMember'");
    target.mMember = (TextView) view;
    view = finder.findRequiredView(source, R.id.store_online_value, "field 'mUseRate'");
    target.mUseRate = (TextView) view;
    view = finder.findRequiredView(source, R.id.store_voice_value, "field 'mAudioCounts'");
    target.mAudioCounts = (TextView) view;
    view = finder.findRequiredView(source, R.id.store_books_value, "field 'mBooks'");
    target.mBooks = (TextView) view;
    view = finder.findRequiredView(source, R.id.store_logo, "field 'mStoreLogo'");
    target.mStoreLogo = (ImageView) view;
    view = finder.findRequiredView(source, R.id.store_tip1, "field 'mStoreTip1'");
    target.mStoreTip1 = (TextView) view;
    view = finder.findRequiredView(source, R.id.store_tip2, "field 'mStoreTip2'");
    target.mStoreTip2 = (TextView) view;
    // The one view that is both kept in a field and given a listener, because the fragment toggles
    // its visibility as well as reacting to its taps.
    view = finder.findRequiredView(source, R.id.store_entry, "field 'mStoreEntry' and method 'entryStore'");
    target.mStoreEntry = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a double tap
    // calls entryStore only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.entryStore();
        }
      });
    // The views from here on only get listeners and are never stored, so reset has nothing to
    // clear for them.
    view = finder.findRequiredView(source, R.id.feedback, "method 'onFeedBackClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onFeedBackClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.setting, "method 'onSettingClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onSettingClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.store_member, "method 'onShowMembers'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onShowMembers();
        }
      });
    view = finder.findRequiredView(source, R.id.store_online, "method 'onShowMemberOpens'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onShowMemberOpens();
        }
      });
    view = finder.findRequiredView(source, R.id.user_layout, "method 'onUserLayoutClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onUserLayoutClicked();
        }
      });
  }

  /**
   * Clears only the ten fields that inject set. The click listeners are not removed from their
   * views.
   */
  public static void reset(com.normeto.playbook.ui.fragment.WeiXinCuratorFragment target) {
    target.mNickName = null;
    target.mImage = null;
    target.mMember = null;
    target.mUseRate = null;
    target.mAudioCounts = null;
    target.mBooks = null;
    target.mStoreLogo = null;
    target.mStoreTip1 = null;
    target.mStoreTip2 = null;
    target.mStoreEntry = null;
  }
}
