/*
 * Connects a ViewPager to the dot row of IndicatorView. The view registers itself as the pager's
 * page-change listener, copies the adapter's page count into the dots, and keeps the selected dot
 * on the current page. It also forwards every callback to an optional second listener.
 * setViewPager must be called before setCurrentItem or notifyDataSetChanged, since both use the
 * stored pager.
 */
package com.normeto.playbook.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Dot indicator that follows a ViewPager: one dot per page, the current page selected. Page
 * changes are passed on to the listener set with setOnPageChangeListener.
 */
public class PageIndicatorView extends IndicatorView implements PageIndicator {

    /**
     * Null until setViewPager is called.
     */
    private ViewPager mViewPager;
    /**
     * Optional; each callback checks for null before forwarding.
     */
    private ViewPager.OnPageChangeListener mListener;

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        setViewPager(viewPager, viewPager.getCurrentItem());
    }

    /**
     * The pager must already have its adapter, which gives the dot count.
     */
    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        if (mViewPager != null) {
            // Detaches from a previously set pager so that pager no longer moves these dots.
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        notifyDataSetChanged();
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Moves the pager as well as the dots. The pager's own onPageSelected callback then
        // selects the same index again.
        mViewPager.setCurrentItem(item);
        setSelectedIndex(item);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /**
     * Re-reads the page count. The width depends on it, so the view is laid out again.
     */
    @Override
    public void notifyDataSetChanged() {
        // Throws a NullPointerException when the pager has no adapter yet.
        setCounts(mViewPager.getAdapter().getCount());
        requestLayout();
    }

    @Override
    public int getCurrentItem() {
        // Reads the selected dot, not the pager.
        return getSelectedIndex();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Dots are updated before the listener runs, so the listener sees the new selection
        // through getCurrentItem.
        setSelectedIndex(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
