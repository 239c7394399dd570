/*
 * Extends RecyclerView with two ListView habits. As each item view attaches it gets one shared
 * click listener, which turns the clicked view into its adapter position and id for the
 * OnItemClickListener. setAdapter moves a data observer from the old adapter to the new one. That
 * observer and setEmptyView both call checkEmpty, which shows either this view or the empty view
 * depending on the item count.
 */
package com.normeto.playbook.base.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView that reports item clicks like a ListView and shows an empty view while the adapter
 * has no items.
 */
public class ClickRecyclerView extends RecyclerView {

    private OnItemClickListener mOnItemClickListener;
    private View mEmptyView;

    /**
     * Only the callbacks that can change the item count are overridden; range changes and moves
     * leave the empty state as it was.
     */
    private final AdapterDataObserver mDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkEmpty();
        }
    };

    /**
     * Every attached item view gets the same click listener, which looks up its adapter position.
     */
    private final OnClickListener mItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // NO_POSITION comes back when the view's item was removed or the layout has not caught
            // up with a data change, so such clicks are dropped.
            int position = getChildAdapterPosition(v);
            if (mOnItemClickListener != null && position != NO_POSITION) {
                mOnItemClickListener.onItemClick(ClickRecyclerView.this, v, position, getChildItemId(v));
            }
        }
    };

    public ClickRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Set on every attach, so it replaces any click listener the adapter put on the
                // item's root view.
                view.setOnClickListener(mItemClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        checkEmpty();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Read before super.setAdapter replaces it, so the old adapter stops notifying this view.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(mDataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mDataObserver);
        }
        checkEmpty();
    }

    /**
     * Like ListView, the list is hidden while the empty view shows.
     */
    private void checkEmpty() {
        if (mEmptyView != null) {
            boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
            mEmptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, View view, int position, long id);
    }
}
