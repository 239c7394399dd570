/*
 * Binds the picture-download fragment's progress bar, animation image and title, after binding the
 * fields it inherits. reset clears them in the same order.
 */
package com.normeto.playbook.ui.fragment;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

public class RecordPictureDownloadFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.normeto.playbook.ui.fragment.RecordPictureDownloadFragment target, Object source) {
    // The base fragment's injector runs first, so inherited fields are bound before this
    // subclass's own fields.
    com.normeto.playbook.ui.fragment.DownloadBaseFragment$$ViewInjector.inject(finder, target, source);
    target.mProgress = (android.widget.ProgressBar) finder.findRequiredView(source, R.id.progress_bar, "field 'mProgress'");
    target.mTipAnim = (android.widget.ImageView) finder.findRequiredView(source, R.id.tip_anim, "field 'mTipAnim'");
    target.mTitle = (android.widget.TextView) finder.findRequiredView(source, R.id.book_title, "field 'mTitle'");
  }

  public static void reset(com.normeto.playbook.ui.fragment.RecordPictureDownloadFragment target) {
    com.normeto.playbook.ui.fragment.DownloadBaseFragment$$ViewInjector.reset(target);
    target.mProgress = null;
    target.mTipAnim = null;
    target.mTitle = null;
  }
}
