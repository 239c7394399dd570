/*
 * Contract for a ViewPager page indicator that is itself a page-change listener, can bind with an
 * initial position and takes a separate listener.
 */
package com.normeto.playbook.view;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager viewPager);

    void setViewPager(ViewPager view, int initialPosition);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();

    int getCurrentItem();
}
