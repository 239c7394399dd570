/*
 * Binds SettingMusicFragment's views and clicks through ButterKnife's Finder from a given source.
 * inject looks up three title TextViews by id and wires five clickable ids to the fragment's
 * handler methods. reset clears only the three view fields, so the click listeners stay on their
 * views.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class SettingMusicFragment$$ViewInjector {
  /**
   * Each findRequiredView fails with the quoted description if the id is missing from source, so
   * the fragment's layout must contain all eight ids before this runs.
   */
  public static void inject(final ButterKnife.Finder finder, final SettingMusicFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.bgm_title, "field 'mBgmTitle'");
    target.mBgmTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.start_title, "field 'mStartTitle'");
    target.mStartTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.end_title, "field 'mEndTitle'");
    target.mEndTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
    // DebouncingOnClickListener ignores quick repeat taps, so one tap on back pops the back stack
    // only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBackClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.bgm_item, "method 'onBgmItemClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBgmItemClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.start_item, "method 'onStartItemClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onStartItemClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.end_item, "method 'onEndItemClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onEndItemClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.try_audio, "method 'onTryAudioClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onTryAudioClicked();
        }
      });
  }

  /**
   * Nulls the view fields so the fragment keeps no references to views after they are gone; it
   * does not detach the click listeners.
   */
  public static void reset(SettingMusicFragment target) {
    target.mBgmTitle = null;
    target.mStartTitle = null;
    target.mEndTitle = null;
  }
}
