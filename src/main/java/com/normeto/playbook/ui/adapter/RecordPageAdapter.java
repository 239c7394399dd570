/*
 * Pager adapter for recording pages that starts with no list and builds each page as a
 * RecordPagerItemView, which it fills itself.
 */
package com.normeto.playbook.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.normeto.playbook.R;
import com.normeto.playbook.base.BasePagerAdapter;
import com.normeto.playbook.base.CommonAdapter;
import com.normeto.playbook.model.RecordPage;

public class RecordPageAdapter extends BasePagerAdapter<RecordPage> {

    private RecordPagerItemView.OnRecordItemListener mListener;
    public RecordPageAdapter(Context context, RecordPagerItemView.OnRecordItemListener listener) {
        super(context, null, R.layout.recorder_pager_item);
        mListener = listener;
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        // A recycled view must be a RecordPagerItemView. A new one gets the shared inflater and
        // listener, and in both cases renderView rebuilds it from the page at that position.
        RecordPagerItemView view = (RecordPagerItemView) convertView;
        if (view == null) {
            view = new RecordPagerItemView(getContext(), getInflater(), mListener);
        }
        view.renderView(getItem(position));
        return view;
    }

    @Override
    public void renderItemView(CommonAdapter.ViewHolder holder, RecordPage bean) {

    }
}
