/*
 * Shows one recording in a page's list: its index, a play icon and its duration. Clicks on the row
 * and on the delete button go to the listener given through setOnRecordClickListener.
 * showPlayingState and showStopState switch the icon between an animation and a still image and
 * toggle the selected state. The index is set when the row is added and set again on every measure
 * from the row's place in its parent.
 */
package com.normeto.playbook.ui.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.normeto.playbook.R;
import com.normeto.playbook.model.RecordItem;

public class RecordItemView extends FrameLayout implements View.OnClickListener {

    private TextView mRecordIndex;
    private ImageView mIcon;
    private TextView mDuration;
    private ImageView mDelete;

    private RecordItem mRecordItem;
    private RecordPagerItemView.OnRecordItemListener mListener;

    public RecordItemView(Context context) {
        this(context, LayoutInflater.from(context));
    }

    public RecordItemView(Context context, LayoutInflater inflater) {
        super(context);
        inflater.inflate(R.layout.record_item, this, true);
        mRecordIndex = (TextView) findViewById(R.id.record_index);
        mIcon = (ImageView) findViewById(R.id.play_icon);
        mDuration = (TextView) findViewById(R.id.duration);
        mDelete = (ImageView) findViewById(R.id.delete);
    }

    private String getFormatTime(long millis) {
        // Milliseconds round up to whole seconds. ss is the remainder of 60, and mm is whole
        // minutes modulo 60. For example, 61500 ms gives 62 s, shown as 1'2''; 900 ms gives 1 s,
        // shown as 1''.
        int seconds = (int) Math.ceil(millis / 1000.0);
        int ss = seconds % 60;
        int mm = seconds / 60 % 60;
        if (mm <= 0) {
            return String.format("%d''", ss);
        }
        return String.format("%d'%d''", mm, ss);
    }

    public void setRecordIndex(int index) {
        String idx = String.format("%02d", index);
        mRecordIndex.setText(idx);
    }

    public void setRecordItem(RecordItem recordItem) {
        mRecordItem = recordItem;
        mDuration.setText(getFormatTime(recordItem.getDuration()));
        setTag(recordItem);
    }

    public RecordItem getRecordItem() {
        return mRecordItem;
    }

    public void setOnRecordClickListener(RecordPagerItemView.OnRecordItemListener listener) {
        mListener = listener;
        setOnClickListener(this);
        mDelete.setOnClickListener(this);
    }

    public void showPlayingState() {
        // A fresh drawable is fetched on each call and started only after it is set on the icon.
        AnimationDrawable iconAnim = (AnimationDrawable) ContextCompat.getDrawable(getContext(), R.drawable.record_play_anim);
        mIcon.setImageDrawable(iconAnim);
        iconAnim.start();
        setSelected(true);
    }

    public void showStopState() {
        mIcon.setImageResource( R.drawable.ic_voice_1);
        setSelected(false);
    }

    @Override
    public void onClick(View v) {
        if (mListener == null) return;
        if (v == this) {
            mListener.onItemClicked(getRecordItem(), this);
        } else if (v == mDelete) {
            mListener.onDeleteClicked(getRecordItem());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The number comes from the current position in the parent, so rows renumber after a
        // removal; the third child shows 03.
        ViewGroup viewGroup = (ViewGroup) getParent();
        int index = viewGroup.indexOfChild(this);
        setRecordIndex( index + 1);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
