/*
 * Shows help pages in a ViewPager with a page indicator bound to it. The adapter gets a Runnable
 * that ends the activity with RESULT_OK, and the closing animation slides the screen down.
 */
package com.normeto.playbook.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.ui.adapter.HelpPageAdapter;
import com.normeto.playbook.view.PageIndicatorView;

public class HelperActivity extends BaseActivity {

	@InjectView(R.id.pager_view) protected ViewPager mPager;
	@InjectView(R.id.pager_indicator) protected PageIndicatorView mIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_help_page_layout);
		// Injection must come after setContentView, because the views are looked up in the
		// inflated layout. Until then mPager and mIndicator are null.
		ButterKnife.inject(this);
		HelpPageAdapter adapter = new HelpPageAdapter(this,new Runnable() {
			@Override
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		});
		mPager.setAdapter(adapter);
		mIndicator.setViewPager(mPager);
	}

	@Override
	protected void doFinishAnimate() {
		overridePendingTransition(R.anim.fade_in,R.anim.push_bottom_out);
	}
}
