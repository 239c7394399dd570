/*
 * Draws a row of page dots with one of them selected. By default each dot is a ShapeDrawable whose
 * shape calls the overridable drawSelectedIcon or drawUnSelectedIcon, and initSize sets the sizes
 * they use, so subclasses can restyle both. The selected dot gets square bounds of mSelectedSize.
 * The default selected circle is the same size as the others in another color, while a drawable
 * passed to setSelectedIcon is given those larger bounds. Measuring may reduce mIconSpace, which
 * onDraw then uses for layout.
 */
package com.normeto.playbook.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.View;

/**
 * 指示器
 *
 */
public class IndicatorView extends View {

    private int mCounts = 1;
    private int mIndex;

    /**
     * Field initializers run after the View constructor, so resources are available here and dip
     * is set before initSize reads it.
     */
    protected float dip = getResources().getDisplayMetrics().density;
    protected float mIconHeight;
    protected float mIconWidth;
    protected float mIconSpace;
    protected float mSelectedSize;

    private Drawable mUnSelectedIcon;
    private Drawable mSelectedIcon;

    public IndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initSize();

        // The shape ignores its own size and draws at fixed offsets from the top-left of its
        // bounds.
        mUnSelectedIcon = new ShapeDrawable(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                drawUnSelectedIcon(canvas, paint);
            }
        });
        mSelectedIcon = new ShapeDrawable(new Shape() {

            @Override
            public void draw(Canvas canvas, Paint paint) {
                drawSelectedIcon(canvas, paint);
            }

        });
    }

    public IndicatorView(Context context) {
        this(context, null);

    }

    public IndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);


    }

    protected void initSize() {
        mIconHeight = 4*dip;
        mIconWidth = 4*dip;
        mIconSpace = 6*dip;
        mSelectedSize = 8*dip;
    }

    /**
     * The circle's radius is half the icon width, and it sits mSelectedSize/2 below the top of its
     * bounds, which matches the height of the selected bounds.
     */
    protected void drawSelectedIcon(Canvas canvas, Paint paint) {
        paint.setColor(0xffff553a);
        canvas.drawCircle(mIconWidth/2f, mSelectedSize/2f, mIconWidth/2f, paint);
    }

    protected void drawUnSelectedIcon(Canvas canvas, Paint paint) {
        paint.setColor(0xffc5b9a5);
        canvas.drawCircle(mIconWidth/2f, mSelectedSize/2f, mIconWidth/2f, paint);
    }

    public void setCounts(int counts) {
        this.mCounts = counts;
        invalidate();
    }

    public void setSelectedIndex(int index) {
        this.mIndex = index;
        invalidate();
    }

    public int getSelectedIndex() {
        return this.mIndex;
    }

    public void setSelectedIcon(Drawable drawable) {
        // A null drawable is ignored and the current one is kept.
        if (drawable != null) {
            mSelectedIcon = drawable;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        setMeasuredDimension(
                measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int widthMeasureSpec) {
        int result = 0;
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        int specMode = MeasureSpec.getMode(widthMeasureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // If AT_MOST, mIconSpace shrinks so each of n slots of icon plus spacing fits the
            // available width (UNSPECIFIED gives no width to fit). The reduction is kept for later
            // passes. At density 2 with 5 dots and 80px available, the spacing drops from 12 to 8,
            // giving a width of 80.
            int n = mCounts;
            float iconWidth = mIconWidth;
            float totalWidth = specSize - getPaddingLeft() - getPaddingRight();
            float padding = totalWidth/n - iconWidth;
            if (specMode == MeasureSpec.AT_MOST && padding < mIconSpace) {
                mIconSpace = padding;
            }
            // Each dot takes its width plus one spacing. Because onDraw starts half a spacing in,
            // half a spacing is left after the last dot.
            result = (int) (getPaddingLeft()
                    + getPaddingRight()
                    + n*iconWidth
                    + mIconSpace*n);
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    private int measureHeight(int heightMeasureSpec) {
        int result = 0;
        int specSize = MeasureSpec.getSize(heightMeasureSpec);
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // The height fits the selected dot, and unselected dots are shorter.
            result = (int) (getPaddingTop()
                    + getPaddingBottom()
                    + mSelectedSize
                    );
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }

        return result;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x;
        float y;
        float width = mIconWidth;
        float height = mIconHeight;

        y = getPaddingTop();
        // Dots start half a spacing from the left edge, with their tops at the top padding.
        x = mIconSpace/2f;

        for (int i = 0; i < mCounts; i++) {
            // An index outside 0 to mCounts-1 leaves every dot unselected.
            if (mIndex == i) {
                // Selected bounds are widened and shifted left by half the difference between
                // mSelectedSize and the spacing. At density 2 that is (16-12)/2 = 2, so a dot at x
                // 6 gets bounds from 4 to 20.
                float padding = (mSelectedSize - mIconSpace)/2f;
                mSelectedIcon.setBounds((int)(x-padding), (int)y,
                        (int)(x+mSelectedSize-padding), (int)(y+mSelectedSize));
                mSelectedIcon.draw(canvas);
            } else {
                mUnSelectedIcon.setBounds((int)x, (int)y, (int)(x+width), (int)(y+height));
                mUnSelectedIcon.draw(canvas);
            }
            // Advances by icon width plus spacing for selected and unselected dots alike, so a
            // larger selected dot does not move the others.
            x += width + mIconSpace;
        }
    }

}
