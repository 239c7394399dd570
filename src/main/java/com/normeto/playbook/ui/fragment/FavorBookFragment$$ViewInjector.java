/*
 * Binds FavorBookFragment's list and empty-state views by id, failing inside ButterKnife's
 * findRequiredView if either is missing from the layout; reset drops both references.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.normeto.playbook.R;

public class FavorBookFragment$$ViewInjector {
    public static void inject(final ButterKnife.Finder finder, final FavorBookFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.list_view, "field 'mSelectList'");
        target.mSelectList = (ListView) view;
        view = finder.findRequiredView(source, R.id.empty, "field 'mEmpty'");
        target.mEmpty = view;
    }

    /**
     * Only clears the two fields; the adapter and empty view set on the list stay attached to the
     * views.
     */
    public static void reset(FavorBookFragment target) {
        target.mSelectList = null;
        target.mEmpty = null;
    }
}
