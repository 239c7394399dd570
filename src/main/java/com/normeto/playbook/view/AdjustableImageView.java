/*
 * Overrides measuring so that, when the drawable's aspect ratio can set the height, the view takes
 * the full offered width and derives its height from it. Otherwise it falls back to normal
 * ImageView measuring.
 */
package com.normeto.playbook.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose adjustViewBounds also scales small drawables up: with a known width and a free
 * height, the height follows the drawable's aspect ratio. A 200x100 drawable in a 400px wide view
 * gives a height of 200px plus padding.
 */
public class AdjustableImageView extends ImageView {

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        // Requires a drawable with a real size, a bounded width (EXACTLY or AT_MOST) and a height
        // the parent lets the view choose.
        if (getAdjustViewBounds() && d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int contentWidth = width - getPaddingLeft() - getPaddingRight();
            // Integer division rounds the height down. With 10px padding on each side, a 400px
            // width leaves 380, and a 200x100 drawable gives 190 plus top and bottom padding.
            int height = contentWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth()
                    + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
