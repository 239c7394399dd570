/*
 * Binds four views of the upload layout to fields of RecordUploadFragment and routes three
 * clickable ids to its handlers; reset clears those fields. Each view is found through the Finder
 * and cast to its field's type, and clicks pass through DebouncingOnClickListener.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class RecordUploadFragment$$ViewInjector {
  /**
   * The back and cancel ids both forward to onBackClicked, so the two buttons behave identically.
   */
  public static void inject(ButterKnife.Finder finder, final com.normeto.playbook.ui.fragment.RecordUploadFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.uploading_progress, "field 'mProgressBar'");
    target.mProgressBar = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.top_layout, "field 'mTopLayout'");
    target.mTopLayout = view;
    view = finder.findRequiredView(source, R.id.top2_layout, "field 'mTop2Layout'");
    target.mTop2Layout = view;
    view = finder.findRequiredView(source, R.id.commit_success, "field 'mCommitSuccess'");
    target.mCommitSuccess = (ImageView) view;
    view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBackClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.cancel, "method 'onBackClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBackClicked();
        }
      });
    // The share view gets a listener but no field, so reset leaves it alone.
    view = finder.findRequiredView(source, R.id.share, "method 'onShareClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onShareClicked();
        }
      });
  }

  /**
   * Nulls only the four fields that inject assigned.
   */
  public static void reset(com.normeto.playbook.ui.fragment.RecordUploadFragment target) {
    target.mProgressBar = null;
    target.mTopLayout = null;
    target.mTop2Layout = null;
    target.mCommitSuccess = null;
  }
}
