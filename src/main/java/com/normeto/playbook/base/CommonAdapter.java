/*
 * Feeds a list of T to a ListView-style widget through one row layout. getView asks
 * ViewHolder.createHolder for a holder, which either inflates a new row or takes the holder stored
 * as the tag of the recycled convertView, and records the position. The holder and the position's
 * item then go to renderItemView, and the holder's root view is what getView returns. Inside
 * renderItemView a subclass reaches child views through getView(id), which is cached per row, and
 * can read getPosition.
 */
package com.normeto.playbook.base;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over one row layout. Rows are recycled through ViewHolder and subclasses only fill
 * them in renderItemView.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

    protected LayoutInflater mInflater;
    private Context mContext;
    private List<T> mItems;
    private int mLayoutId;

    public CommonAdapter(Context context, List<T> items, int layoutId) {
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

    public List<T> getItems() {
        return mItems;
    }

    /**
     * The list is kept by reference, not copied.
     */
    public void updateItems(List<T> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the widget never calls getItem on it.
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when items are inserted or removed and do not
        // follow an item across updateItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.createHolder(mInflater, mLayoutId, convertView, parent, position);
        renderItemView(holder, getItem(position));
        return holder.getConvertView();
    }

    /**
     * Holds one row view and caches its child views by id. The holder is kept as the row's tag.
     */
    public static class ViewHolder {

        private final SparseArray<View> mViews = new SparseArray<>();
        private final View mConvertView;
        /**
         * Set on every createHolder call, so it always holds the position of the latest bind, not
         * the first one.
         */
        private int mPosition;

        private ViewHolder(View convertView) {
            mConvertView = convertView;
            convertView.setTag(this);
        }

        /**
         * Inflates layoutId when convertView is null, otherwise reuses the holder of convertView.
         */
        public static ViewHolder createHolder(LayoutInflater inflater, int layoutId, View convertView,
                                              ViewGroup parent, int position) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder(inflater.inflate(layoutId, parent, false));
            } else {
                // Works because every row this adapter inflates went through the private
                // constructor, which stores its holder as the tag; a convertView made elsewhere
                // would fail this cast.
                holder = (ViewHolder) convertView.getTag();
            }
            holder.mPosition = position;
            return holder;
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V getView(int id) {
            View view = mViews.get(id);
            if (view == null) {
                view = mConvertView.findViewById(id);
                mViews.put(id, view);
            }
            return (V) view;
        }

        public int getPosition() {
            return mPosition;
        }

        public View getConvertView() {
            return mConvertView;
        }
    }
}
