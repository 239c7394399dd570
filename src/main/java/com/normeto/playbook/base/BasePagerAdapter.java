/*
 * Lets a ViewPager show a list of items using the same rendering code as CommonAdapter rows.
 * instantiateItem builds one page per position through CommonAdapter.ViewHolder, subclasses fill
 * it in renderItemView, and the page view itself is the key object the pager tracks. Because
 * getItemPosition always returns POSITION_NONE, the pager drops and rebuilds every page after
 * notifyDataSetChanged. The item list is held as given, not copied, so changes made to it in place
 * reach the pager only after a notifyDataSetChanged call.
 */
package com.normeto.playbook.base;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over one page layout, rendered through CommonAdapter.ViewHolder like a list row.
 */
public abstract class BasePagerAdapter<T> extends PagerAdapter {

    protected LayoutInflater mInflater;
    private Context mContext;
    private List<T> mItems;
    private int mLayoutId;

    public BasePagerAdapter(Context context, List<T> items, int layoutId) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mItems = items;
        mLayoutId = layoutId;
    }

    public abstract void renderItemView(CommonAdapter.ViewHolder holder, T item);

    public Context getContext() {
        return mContext;
    }

    public Resources getResources() {
        return mContext.getResources();
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

    /**
     * Returns null while there is no item list.
     */
    public T getItem(int position) {
        // A position outside the list still throws from List.get; only a missing list gives null.
        return mItems != null ? mItems.get(position) : null;
    }

    public void updateItems(List<T> items) {
        mItems = items;
        // The list is taken as given, and a null list shows no pages.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * Builds the page view for position. Pages are not recycled, so convertView is null here.
     */
    public View createView(int position, View convertView, ViewGroup parent) {
        CommonAdapter.ViewHolder holder = CommonAdapter.ViewHolder.createHolder(mInflater, mLayoutId,
                convertView, parent, position);
        // renderItemView is called with a null item when there is no list, so subclasses that can
        // see that case must handle null.
        renderItemView(holder, getItem(position));
        return holder.getConvertView();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = createView(position, null, container);
        // The page must be added to the container here; the pager does not add it.
        container.addView(view);
        // The view doubles as the key object that isViewFromObject and destroyItem receive back.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check, matching instantiateItem returning the view itself.
        return view == object;
    }

    /**
     * Every page is rebuilt after a data change, so updateItems shows the new items at once.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
