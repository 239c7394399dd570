/*
 * Binds FeedBackFragment's views by id and wires each clickable one to its handler through
 * ButterKnife's DebouncingOnClickListener, which ignores further clicks until it re-enables itself
 * after the current one, so a double tap runs a handler once. The QQ, WCHAR, admin-entry and
 * back/upload views get click handlers; the HTTP DNS switch is only bound. reset clears the four
 * field references and leaves the listeners on the views.
 */
package com.normeto.playbook.ui.fragment;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class FeedBackFragment$$ViewInjector {
    public static void inject(final ButterKnife.Finder finder, final FeedBackFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.feed_qq, "field 'mFeedQQ' and method 'onClickQQ'");
        target.mFeedQQ = (TextView) view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickQQ();
            }
        });
        view = finder.findRequiredView(source, R.id.feed_wchar, "field 'mFeedWChar' and method 'onClickWChar'");
        target.mFeedWChar = (TextView) view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickWChar();
            }
        });
        view = finder.findRequiredView(source, R.id.feedback_activity_entry, "field 'mActivityEntry' and method 'onAdminEntryClicked'");
        target.mActivityEntry = (TextView) view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // The view is passed on because onAdminEntryClicked reads the entry URL from its
                // tag.
                target.onAdminEntryClicked(v);
            }
        });
        // No listener is set here; the fragment adds its own checked-change listener in
        // onViewCreated.
        target.mHttpDnsSwitch = (SwitchCompat)finder.findRequiredView(source, R.id.http_dns_switch, "field 'mHttpDnsSwitch'");

        // The back and upload views are bound only for clicks and kept in no field, so reset has
        // nothing to clear for them.
        view = finder.findRequiredView(source, R.id.back, "method 'onClickBack'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickBack();
            }
        });
        view = finder.findRequiredView(source, R.id.feedback_error_upload, "method 'onClickUpload'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickUpload();
            }
        });
    }

    public static void reset(FeedBackFragment target) {
        target.mFeedQQ = null;
        target.mFeedWChar = null;
        target.mActivityEntry = null;
        target.mHttpDnsSwitch = null;
    }
}
