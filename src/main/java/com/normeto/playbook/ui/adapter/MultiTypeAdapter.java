/*
 * Binds BookInfo items to a RecyclerView with a layout chosen by the caller. View types and holder
 * creation pass straight through to BaseRecyclerAdapter, and rendering writes nothing into the
 * row.
 */
package com.normeto.playbook.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.normeto.playbook.base.BaseRecyclerAdapter;
import com.normeto.playbook.model.BookInfo;

import java.util.List;

/**
 * MultiType Adapter
 */

public class MultiTypeAdapter extends BaseRecyclerAdapter<BookInfo> {

    public MultiTypeAdapter(Context context, List<BookInfo> books, int itemLayout) {
        super(context, books, itemLayout);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void renderItemView(ViewHolder holder, BookInfo bookInfo) {

    }
}
