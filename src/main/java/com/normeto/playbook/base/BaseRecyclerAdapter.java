/*
 * Binds a list of T into a RecyclerView, using one item layout for every position. The list given
 * to the constructor or to updateItems drives getItemCount and getItem. RecyclerView calls
 * onCreateViewHolder to inflate the layout, then onBindViewHolder, which passes the position's
 * item and its holder to the subclass's renderItemView. ViewHolder memoises findViewById results,
 * so binding a recycled view again skips the tree search.
 */
package com.normeto.playbook.base;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecyclerView adapter over one item layout. Subclasses only fill the item in renderItemView.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<T> mItems;
    /**
     * Inflated for every holder, because the adapter reports a single view type.
     */
    private int mLayoutId;

    public BaseRecyclerAdapter(Context context, List<T> items, int layoutId) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mItems = items;
        mLayoutId = layoutId;
    }

    public abstract void renderItemView(ViewHolder holder, T item);

    public Context getContext() {
        return mContext;
    }

    public Resources getResources() {
        return mContext.getResources();
    }

    public T getItem(int position) {
        return mItems.get(position);
    }

    /**
     * The list is kept by reference, not copied.
     */
    public void updateItems(List<T> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView never asks getItem for a position and the
        // null list is never read.
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to itself; parent is
        // passed only so the root's layout params are resolved.
        return new ViewHolder(mInflater.inflate(mLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        renderItemView(holder, getItem(position));
    }

    /**
     * Caches the item's child views by id.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final SparseArray<View> mViews = new SparseArray<>();

        public ViewHolder(View itemView) {
            super(itemView);
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V getView(int id) {
            View view = mViews.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                mViews.put(id, view);
            }
            return (V) view;
        }
    }
}
