/*
 * Wires the join and cancel buttons to FirstJoinBookStoreFragment's joinStore and joinCancel
 * through debounced click listeners, so a double tap calls each once; no fields are bound.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.normeto.playbook.R;

public class FirstJoinBookStoreFragment$$ViewInjector {
    public static void inject(final ButterKnife.Finder finder, final FirstJoinBookStoreFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.join_store, "method 'joinStore'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.joinStore();
            }
        });

        view = finder.findRequiredView(source, R.id.join_cancel, "method 'joinCancel'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.joinCancel();
            }
        });
    }

    /**
     * Empty because inject sets no fields on the target; the listeners stay on the views.
     */
    public static void reset(FirstJoinBookStoreFragment target) {
    }
}
