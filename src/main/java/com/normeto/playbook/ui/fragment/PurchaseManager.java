/*
 * Controls a purchase panel view for a PlayPictureFragment. The constructor makes the panel
 * clickable and binds its buttons through ButterKnife. The two purchase buttons show a toast
 * through the host BaseActivity, and back is handed to the fragment. show fades the panel in, and
 * hide removes it at once.
 */
package com.normeto.playbook.ui.fragment;

import android.view.View;
import android.view.animation.AnimationUtils;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseActivity;

public class PurchaseManager {
	
	private final PlayPictureFragment mFragment;
	
	private View mContentView;
	
	public PurchaseManager(PlayPictureFragment playPictureFragment, View view) {
		mFragment = playPictureFragment;
		mContentView = view;
		// A clickable view consumes touches, so taps on the panel do not fall through to the views
		// beneath it.
		mContentView.setClickable(true);
		// The view must contain purchase_day, purchase_all and back, or injection throws.
		ButterKnife.inject(this, view);
	}

	@OnClick(R.id.purchase_day)
	public void onPurchaseDay(View view) {
		((BaseActivity) view.getContext()).showToast("onPurchaseDay");
	}

	@OnClick(R.id.purchase_all)
	public void onPurchaseAll(View view) {
		((BaseActivity) view.getContext()).showToast("onPurchaseAll");
	}

	@OnClick(R.id.back)
	public void onBackClicked() {
		mFragment.onBackClicked();
	}

    public void show() {
		if (mContentView != null) {
			mContentView.setVisibility(View.VISIBLE);
			mContentView.setAnimation(AnimationUtils.loadAnimation(mContentView.getContext(), R.anim.fade_in));
		}
    }

	public void hide() {
		if (mContentView != null) {
			// GONE frees the panel's layout space, and hiding uses no animation.
			mContentView.setVisibility(View.GONE);
		}
	}

}
