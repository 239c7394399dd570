/*
 * Binds the picture fragment's list panel, scroller and record list from the layout, after the
 * base fragment's own binding has run. Reset clears the same three fields after the base reset.
 * findRequiredView fails when an id is missing, and the quoted text names the field in that error.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

public class RecordPictureFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.normeto.playbook.ui.fragment.RecordPictureFragment target, Object source) {
        // The base binding runs first, so inherited fields are set before these subclass fields.
        RecordBaseFragment$$ViewInjector.inject(finder, target, source);
        View view;
        view = finder.findRequiredView(source, R.id.record_list_layout, "field 'mListLayout'");
        target.mListLayout = view;
        view = finder.findRequiredView(source, R.id.record_scroller, "field 'mScroller'");
        target.mScroller = (ScrollView) view;
        view = finder.findRequiredView(source, R.id.record_list, "field 'mRecordList'");
        target.mRecordList = (LinearLayout) view;
    }

    public static void reset(com.normeto.playbook.ui.fragment.RecordPictureFragment target) {
        RecordBaseFragment$$ViewInjector.reset(target);
        target.mListLayout = null;
        target.mScroller = null;
        target.mRecordList = null;
    }
}
