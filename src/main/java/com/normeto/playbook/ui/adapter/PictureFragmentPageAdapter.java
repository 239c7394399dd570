/*
 * Backs a view pager with one page per PlayPage. The page count always follows the current list,
 * and updateItems swaps in a new list and tells the pager to re-read the count.
 */
package com.normeto.playbook.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.normeto.playbook.player.PlayPage;
import com.normeto.playbook.ui.fragment.PictureItemFragment;

import java.util.List;

public class PictureFragmentPageAdapter extends FragmentStatePagerAdapter {

	private List<PlayPage> mPages;

	public PictureFragmentPageAdapter(FragmentManager fm, List<PlayPage> pages) {
		super(fm);
		mPages = pages;
	}

	@Override
	public Fragment getItem(int position) {
		// Builds a new PictureItemFragment on each call. FragmentStatePagerAdapter calls this only
		// when it holds no fragment for that position.
		return new PictureItemFragment();
	}

	@Override
	public int getCount() {
		// A null list throws here, so callers must pass a list, which may be empty.
		return mPages.size();
	}

	public void updateItems(List<PlayPage> pages) {
	    mPages = pages;
	    notifyDataSetChanged();
    }
}
