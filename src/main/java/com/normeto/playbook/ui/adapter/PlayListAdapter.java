/*
 * Lists the paragraphs of the playing book and marks one of them, given by index at construction,
 * with a play icon and an accent text color.
 */
package com.normeto.playbook.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.normeto.playbook.R;
import com.normeto.playbook.base.CommonAdapter;

import java.util.List;

/**
 * Playing Book List Adapter
 */
public class PlayListAdapter extends CommonAdapter<String> {

    /**
     * Position of the highlighted paragraph; a value outside the list highlights no row.
     */
    private int mIndex;

    public PlayListAdapter(Context context, List<String> paragraphs, int index) {
        super(context, paragraphs, R.layout.play_list_item);
        mIndex = index;
    }

    @Override
    public void renderItemView(ViewHolder holder, String text) {
        View playIcon = holder.getView(R.id.play_icon);
        TextView paragraph = holder.getView(R.id.paragraph);
        // Both branches set the icon and the color, so reused rows never keep a stale highlight.
        if (holder.getPosition() == mIndex) {
            playIcon.setVisibility(View.VISIBLE);
            paragraph.setTextColor(0xffff553a);
        } else {
            playIcon.setVisibility(View.INVISIBLE);
            paragraph.setTextColor(0xff755a32);
        }
        paragraph.setText(text);
    }
}
