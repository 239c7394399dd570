/*
 * Binds PlayPictureDownloadFragment's views: inject first runs the parent class's binding so
 * inherited fields are filled, then looks up the required progress bar, tip animation image and
 * title. reset clears the parent's fields and then these three. A missing required view makes
 * findRequiredView fail with the given field description.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

public class PlayPictureDownloadFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, com.normeto.playbook.ui.fragment.PlayPictureDownloadFragment target, Object source) {
    PlayDownloadFragment$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'mProgress'");
    target.mProgress = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.tip_anim, "field 'mTipAnim'");
    target.mTipAnim = (ImageView) view;
    view = finder.findRequiredView(source, R.id.book_title, "field 'mTitle'");
    target.mTitle = (TextView) view;
  }

  public static void reset(com.normeto.playbook.ui.fragment.PlayPictureDownloadFragment target) {
    PlayDownloadFragment$$ViewInjector.reset(target);
    target.mProgress = null;
    target.mTipAnim = null;
    target.mTitle = null;
  }
}
