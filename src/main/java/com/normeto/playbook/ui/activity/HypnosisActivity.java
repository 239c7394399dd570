/*
 * Hosts a HypnosisWebFragment built from the topic_id extra, which is passed to the fragment as
 * its url.
 */
package com.normeto.playbook.ui.activity;

import android.os.Bundle;

import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.ui.fragment.HypnosisWebFragment;

public class HypnosisActivity extends BaseActivity {

	public static final String TOPIC_ID = "topic_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra(TOPIC_ID);
		// On recreation the fragment manager restores the existing fragment, so a new one is added
		// only on a fresh start.
		if (savedInstanceState == null) {
			startFragment(HypnosisWebFragment.getInstance(url));
		}
	}
}
