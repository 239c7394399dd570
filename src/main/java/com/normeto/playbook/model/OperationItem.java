/*
 * One clickable action entry with text, a color and an optional tag. The item is used as the
 * View's click listener itself, and onClick passes the item to its OnOperationItemClickListener,
 * so the handler can read the text and tag of the item that was pressed.
 */
package com.normeto.playbook.model;

import android.view.View;

public class OperationItem implements View.OnClickListener {

    private String text;
    /**
     * Default color, kept until setColor replaces it.
     */
    private int color = 0xFFFF8500;
    private Object mTag;

    private OnOperationItemClickListener mClicked;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public OnOperationItemClickListener getClicked() {
        return mClicked;
    }

    public void setClicked(OnOperationItemClickListener clicked) {
        this.mClicked = clicked;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object value) {
        this.mTag = value;
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped silently when no listener has been set.
        if (null != mClicked) {
            mClicked.onItemClicked(this);
        }
    }

    public interface OnOperationItemClickListener {
        public void onItemClicked(OperationItem item);
    }
}
