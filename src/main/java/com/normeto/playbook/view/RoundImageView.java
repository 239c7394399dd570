/*
 * Clips its drawable to a circle, or to a rounded rectangle when the radius is positive, and can
 * stroke a border in the same shape. Thickness, colour and radius come from the RoundImageView
 * styleable attributes. setBorderThickness and setBorderColor change them later and create the
 * border paint on demand, so the paint exists only once a positive thickness has been set. onDraw
 * rebuilds the clip path from the current size on each draw, draws the superclass image inside it,
 * restores the canvas and then strokes the border without the clip.
 */
package com.normeto.playbook.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.normeto.playbook.R;

public class RoundImageView extends AdjustableImageView {

    private float mBorderThickness = 0;
    private Context mContext;
    /**
     * This default border colour is kept when the outsideColor attribute is absent.
     */
    private int mBorderOutsideColor = 0xFFFFFFFF;
    // corner radius; a value <= 0 draws a circle instead of a rounded rect
    private float mRoundRectRadius = 0;
    private Paint mBorderPaint;
    private Path mRoundPath;

    private RectF mRectF = new RectF();

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setCustomAttributes(attrs);

    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setCustomAttributes(attrs);
    }

    private void setCustomAttributes(AttributeSet attrs) {
        // Dimensions are returned in pixels. All values are read before recycle, which releases
        // the TypedArray.
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        mBorderThickness = a.getDimension(R.styleable.RoundImageView_borderThickness, 0);
        mBorderOutsideColor = a.getColor(R.styleable.RoundImageView_outsideColor,mBorderOutsideColor);
        mRoundRectRadius = a.getDimension(R.styleable.RoundImageView_roundRadius, mRoundRectRadius);
        a.recycle();
        // On these API levels the view draws in software, because clipPath is not supported on a
        // hardware-accelerated canvas there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mRoundPath = new Path();
        // With zero thickness no paint is created. onDraw skips the border in that case, so the
        // null paint is never used.
        if (mBorderThickness > 0) {
            mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(mBorderThickness);
            mBorderPaint.setColor(mBorderOutsideColor);
        }
    }

    public float getBorderThickness() {
        return mBorderThickness;
    }

    public void setBorderThickness(float borderThickness) {
        this.mBorderThickness = borderThickness;
        // A non-positive thickness only triggers a redraw. The paint is left unchanged, and onDraw
        // stops drawing the border.
        if (borderThickness <= 0) {
            invalidate();
            return;
        } else {
            if (mBorderPaint == null) {
                mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                mBorderPaint.setStyle(Paint.Style.STROKE);
            }
            mBorderPaint.setStrokeWidth(mBorderThickness);
            mBorderPaint.setColor(mBorderOutsideColor);
            invalidate();
            return;
        }
    }

    public void setBorderColor(int color) {
        this.mBorderOutsideColor = color;
        // The colour is stored even when there is no border, so a later positive
        // setBorderThickness applies it.
        if (mBorderThickness <= 0) {
            return;
        } else {
            if (mBorderPaint == null) {
                mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                mBorderPaint.setStyle(Paint.Style.STROKE);
            }
            mBorderPaint.setColor(mBorderOutsideColor);
            invalidate();
            return;
        }
    }

    public int getBorderColor() {
        return mBorderOutsideColor;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Nothing is drawn until layout has given the view a non-zero size.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        int saveCount = canvas.getSaveCount();
        canvas.save();
        canvas.drawARGB(0, 0, 0, 0);
        mRoundPath.reset();
        canvas.clipPath(mRoundPath);
        // min is the smaller content dimension after padding. For a 200x150 view with 10 px
        // padding on each side, min is 130, and a 4 px border gives a circle radius of (130-4)/2 =
        // 63, centred on the whole view.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingBottom() - getPaddingTop();
        int min = width > height ? height : width;
        if (mRoundRectRadius <= 0) {
            mRoundPath.addCircle(getWidth() / 2, getHeight() / 2, (min - mBorderThickness) / 2, Path.Direction.CCW);
        } else {
            mRectF.set(0, 0, getWidth(), getHeight());
            mRoundPath.addRoundRect(mRectF, mRoundRectRadius, mRoundRectRadius, Path.Direction.CCW);
        }
        // REPLACE makes this path the only clip, replacing the one applied just above.
        canvas.clipPath(mRoundPath, Region.Op.REPLACE);
        super.onDraw(canvas);
        // Restoring removes the clip, so the border stroke below is not cut at the image edge.
        canvas.restoreToCount(saveCount);

        if (mBorderThickness > 0) {
            if (mRoundRectRadius <= 0) {
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, (min - mBorderThickness) / 2, mBorderPaint);
            } else {
                // The rectangle is inset by half the stroke width, because a stroke is centred on
                // its path and would otherwise spill past the view bounds.
                float size = mBorderThickness / 2;
                mRectF.set(size, size, getWidth() - size, getHeight() - size);
                canvas.drawRoundRect(mRectF, mRoundRectRadius, mRoundRectRadius, mBorderPaint);
            }
        }
    }

}
