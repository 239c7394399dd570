/*
 * Binds the views that PlayPictureFragment's layout provides to its fields, and clears them again.
 * inject first runs the PlayFragment injector so the inherited fields are bound too, then looks up
 * each view by id and casts it to its field's type. reset undoes both levels in the same order.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

/**
 * INTERNAL. Generated code to satisfy Butter Knife's compile-time processing. Do not use directly.
 */
public class PlayPictureFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final PlayPictureFragment target, Object source) {
        // The parent binding runs first so that fields declared in PlayFragment are set before
        // this subclass's fields. Butter Knife's findRequiredView throws if an id is missing from
        // source, so the layout must contain every one of these views.
        PlayFragment$$ViewInjector.inject(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.top_layout, "field 'mTopLayout'");
        target.mTopLayout = view;
        view = finder.findRequiredView(source, R.id.pager_tip, "field 'mPagerTip'");
        target.mPagerTip = (TextView) view;
        view = finder.findRequiredView(source, R.id.play_time1, "field 'mTime1'");
        target.mTime1 = (TextView) view;
        view = finder.findRequiredView(source, R.id.play_time2, "field 'mTime2'");
        target.mTime2 = (TextView) view;
        view = finder.findRequiredView(source, R.id.play_progress, "field 'mPlayProgress'");
        target.mPlayProgress = (ProgressBar) view;
        view = finder.findRequiredView(source, R.id.pager_text, "field 'mPagerText'");
        target.mPagerText = (TextView) view;
        view = finder.findRequiredView(source, R.id.pager_scroller, "field 'mScroller'");
        target.mScroller = (ScrollView) view;
    }

    public static void reset(PlayPictureFragment target) {
        // After this runs, the fields below are null. Code that can run late, such as
        // updateTimeProgress, checks for null before using them.
        PlayFragment$$ViewInjector.reset(target);

        target.mTopLayout = null;
        target.mPagerTip = null;
        target.mTime1 = null;
        target.mTime2 = null;
        target.mPlayProgress = null;
        target.mPagerText = null;
        target.mScroller = null;
    }
}
