package com.normeto.playbook.ui.fragment;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

/**
 * Binds the parent DownloadBaseFragment views first, then this class's fields.
 */
public class RecordPictureDownloadFragment$$ViewInjector<T extends com.normeto.playbook.ui.fragment.RecordPictureDownloadFragment> extends com.normeto.playbook.ui.fragment.DownloadBaseFragment$$ViewInjector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // Must run first so inherited fields are bound before these lookups.
    super.inject(finder, target, source);
    target.mProgress = (android.widget.ProgressBar) finder.findRequiredView(source, R.id.progress_bar, "field 'mProgress'");
    target.mTipAnim = (android.widget.ImageView) finder.findRequiredView(source, R.id.tip_anim, "field 'mTipAnim'");
    target.mTitle = (android.widget.TextView) finder.findRequiredView(source, R.id.book_title, "field 'mTitle'");
  }

  @Override public void reset(T target) {
    // Mirrors inject: parent fields are cleared first, then this class's fields.
    super.reset(target);
    target.mProgress = null;
    target.mTipAnim = null;
    target.mTitle = null;
  }
}
