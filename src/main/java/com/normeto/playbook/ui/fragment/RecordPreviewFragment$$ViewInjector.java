/*
 * Binds the preview screen's cover image and wires three buttons: back and cancel both call
 * onBackClicked, and start calls onStartRecordClicked. Each uses ButterKnife's debouncing
 * listener, which drops a second click that comes in before the first one has been handled. Reset
 * clears only the image field, and the click listeners stay on their views.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class RecordPreviewFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.normeto.playbook.ui.fragment.RecordPreviewFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.book_image, "field 'mBookImage'");
        target.mBookImage = (ImageView) view;
        // The quoted text names the bound method, for the error raised when the id is missing from
        // the layout.
        view = finder.findRequiredView(source, R.id.back, "method 'onBackClicked'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0
                    ) {
                        target.onBackClicked();
                    }
                });
        view = finder.findRequiredView(source, R.id.record_cancel, "method 'onBackClicked'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0
                    ) {
                        target.onBackClicked();
                    }
                });
        view = finder.findRequiredView(source, R.id.record_start, "method 'onStartRecordClicked'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0
                    ) {
                        target.onStartRecordClicked();
                    }
                });
    }

    public static void reset(com.normeto.playbook.ui.fragment.RecordPreviewFragment target) {
        target.mBookImage = null;
    }
}
