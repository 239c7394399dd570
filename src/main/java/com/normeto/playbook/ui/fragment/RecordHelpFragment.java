/*
 * Shows a paged help screen. onCreate builds the page adapter once, with a callback that pops the
 * back stack, and onViewCreated attaches that adapter to the pager and links the indicator to the
 * pager. The adapter exists before any view and is reused, which relies on mPager and mIndicator
 * being injected by the time onViewCreated runs.
 */
package com.normeto.playbook.ui.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.InjectView;

import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseFragment;
import com.normeto.playbook.ui.adapter.HelpPageAdapter;
import com.normeto.playbook.view.PageIndicatorView;

public class RecordHelpFragment extends BaseFragment {

    @InjectView(R.id.pager_view)
    protected ViewPager mPager;
    @InjectView(R.id.pager_indicator)
    protected PageIndicatorView mIndicator;

    private HelpPageAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Runnable lets the adapter close the help screen by popping the top back stack entry.
        mAdapter = new HelpPageAdapter(getContext(), new Runnable() {
            @Override
            public void run() {
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.record_help_page_layout, container, false);
    }

    @Override
    protected void onViewCreated(View view) {
        mPager.setAdapter(mAdapter);

        // The indicator is linked after setAdapter, so the pager already has its pages when the
        // indicator receives it.
        mIndicator.setViewPager(mPager);
    }
}
