/*
 * Shows one fragment at a time in a container, switching as tab indicator views are clicked. Each
 * mapped tab pairs a fragment class with an indicator view, whose tag holds the TabInfo so clicks
 * and lookups can find it. Switching detaches the shown fragment and attaches the new one,
 * creating it under its class name as tag the first time, so fragment instances persist across
 * switches. The current and previous tabs are tracked for callers. A tab must be mapped before it
 * is selected, since setCurrentTab reads the TabInfo from the view's tag.
 */
package com.normeto.playbook.ui.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.normeto.playbook.base.BaseActivity;
import com.normeto.playbook.base.BaseFragment;

import java.util.ArrayList;

public class TabFragmentManager implements View.OnClickListener {

    /**
     * Links a fragment class to its indicator view ID. The fragment stays null until the tab is
     * first shown or a restored instance is found.
     */
    static final class TabInfo {
        Class<?> cls;
        int tabId;
        Fragment fragment;

        public TabInfo(Class<?> cls, int tabId) {
            this.cls = cls;
            this.tabId = tabId;
        }
    }

    private final ArrayList<TabInfo> mTabs = new ArrayList<>();
    private final BaseActivity mActivity;
    private final FragmentManager mManager;
    private final int mContainerId;
    private final ViewGroup mTabLayout;
    /**
     * Holds the tab now shown; it is null until the first selection.
     */
    private TabInfo mLastTab;
    private TabInfo mPreviousTab;

    public TabFragmentManager(BaseActivity activity, int containerId, ViewGroup tabLayout) {
        mActivity = activity;
        mManager = mActivity.getSupportFragmentManager();
        mContainerId = containerId;
        mTabLayout = tabLayout;
    }

    public void mapTab(Class<? extends BaseFragment> fragmentCls, int tabResId) {
        // A fragment restored by the fragment manager under this tag is detached, so it does not
        // show until its tab is selected, and kept for the tab, which attaches it then.
        Fragment fragment = mManager.findFragmentByTag(fragmentCls.getName());
        if (fragment != null && !fragment.isDetached()) {
            FragmentTransaction ft = mManager.beginTransaction();
            ft.detach(fragment);
            ft.commit();
        }
        TabInfo info = new TabInfo(fragmentCls, tabResId);
        info.fragment = fragment;
        mTabs.add(info);
        // tabResId must name a view inside the tab layout, otherwise setTag is called on null.
        View indicator = mTabLayout.findViewById(tabResId);
        indicator.setTag(info);
        indicator.setOnClickListener(this);
    }

    /**
     * Removes the old class's tab and maps the new class onto the same indicator, so the new tab
     * goes to the end of the list. If the old class is not mapped, nothing happens.
     */
    public void replaceFragment(Class<? extends BaseFragment> oldFragment, Class<? extends BaseFragment> newFragment) {
        int index = getIndex(oldFragment);
        if (index >= 0) {
            TabInfo oldInfo = mTabs.remove(index);
            if (oldInfo.fragment != null && !oldInfo.fragment.isDetached()) {
                FragmentTransaction ft = mManager.beginTransaction();
                ft.detach(oldInfo.fragment);
                ft.commit();
            }
            // The indicator is found through the old TabInfo that mapTab stored as its tag; mapTab
            // then overwrites that tag.
            View indicator = mTabLayout.findViewWithTag(oldInfo);
            if (indicator != null) {
                mapTab(newFragment, indicator.getId());
            }
        }
    }

    public int getIndex(Class<? extends BaseFragment> fragmentCls) {
        int index = -1;
        for (int i = 0; i < mTabs.size(); i++) {
            TabInfo info = mTabs.get(i);
            // The first match wins, and -1 is returned when no tab has this class.
            if (info.cls.equals(fragmentCls)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void setCurrentTab(int tabId) {
        View tabView = mTabLayout.findViewById(tabId);
        if (tabView != null) {
            if (mLastTab != null) {
                // The previous indicator is deselected before the new tab is looked up.
                mTabLayout.findViewById(mLastTab.tabId).setSelected(false);
            }
            TabInfo tabInfo = (TabInfo) tabView.getTag();
            // When tabId is already current, doTabChanged returns null and nothing commits, but
            // the indicator is still marked selected.
            FragmentTransaction ft = doTabChanged(tabInfo, null);
            if (ft != null) {
                ft.commit();
            }
            tabView.setSelected(true);
        }
    }

    public int getTabSize() {
        return mTabs.size();
    }

    private FragmentTransaction doTabChanged(TabInfo newTab, FragmentTransaction ft) {
        // Selecting the current tab again builds no transaction and returns ft as given.
        if (mLastTab != newTab) {
            if (ft == null) {
                ft = mManager.beginTransaction();
            }
            if (mLastTab != null) {
                if (mLastTab.fragment != null) {
                    ft.detach(mLastTab.fragment);
                }
            }
            if (newTab != null) {
                if (newTab.fragment == null) {
                    // Created without arguments and added under its class name, which lets mapTab
                    // find it again after a restore.
                    newTab.fragment = Fragment.instantiate(mActivity, newTab.cls.getName(),
                            null);
                    ft.add(mContainerId, newTab.fragment, newTab.cls.getName());
                } else {
                    ft.attach(newTab.fragment);
                }
            }
            // The previous tab changes only on a real switch, so repeated clicks on one tab keep
            // it.
            mPreviousTab = mLastTab;
            mLastTab = newTab;
        }
        return ft;
    }

    @Override
    public void onClick(View v) {
        TabInfo tabInfo = (TabInfo) v.getTag();
        if (tabInfo != null) {
            setCurrentTab(tabInfo.tabId);
        }
    }

    public int getCurrentTabId() {
        // Returns -1 before any tab has been selected.
        return mLastTab != null ? mLastTab.tabId : -1;
    }

    /**
     * The tab selected before the current one, or -1 when there was none.
     */
    public int getPreviousTabId() {
        return mPreviousTab != null ? mPreviousTab.tabId : -1;
    }
}
