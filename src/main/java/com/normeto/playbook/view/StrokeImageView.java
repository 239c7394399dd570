/*
 * Draws the image as usual, then strokes a light grey rectangle around the view's edges, using one
 * anti-aliased paint that the constructor sets up.
 */
package com.normeto.playbook.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView with a thin light border (1dp) drawn over the edges of the view, used for square
 * logos.
 */
public class StrokeImageView extends ImageView {

    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StrokeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        // The width in pixels equals the display density, so the line is 1dp wide: at density 2 it
        // is 2px, and the rectangle runs from 1 to width − 1.
        mStrokePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        mStrokePaint.setColor(0xffe5e5e5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by half the stroke so the whole line stays inside the view.
        float half = mStrokePaint.getStrokeWidth() / 2;
        canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mStrokePaint);
    }
}
