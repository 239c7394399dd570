/*
 * TextView that paints a filled circle behind its text and a progress arc inside that circle.
 * Sizes, colors, maximum and progress come from XML attributes, with defaults of a 56dp circle,
 * 44dp arc, 2dp stroke and a total of 100. When the view is created without attributes, those
 * fields stay zero. onDraw draws the circle, then the arc, then the text on top.
 */
package com.normeto.playbook.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.normeto.playbook.R;

/**
 * 带有进度条的文字控件
 *
 */
public class CircleProgressText extends TextView {

    private Paint mPaint;
    private Paint mProgressPaint;
    private RectF mOval;
    private int mMax;
    private int mProgress;

    private int mCircleColor;
    private float mCircleSize;

    private float mProgressSize;
    private int mProgressColor;
    private float mProgressThick;


    public CircleProgressText(Context context) {
        this(context, null);
    }

    public CircleProgressText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public CircleProgressText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Only XML inflation supplies attrs, since the one-argument constructor passes null.
        if (attrs != null) {
            final float dip = getResources().getDisplayMetrics().density;
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressText);
            mCircleSize = typedArray.getDimension(R.styleable.CircleProgressText_circleSize, 56*dip);
            mCircleColor = typedArray.getColor(R.styleable.CircleProgressText_circleSolidColor, 0xb2000000);

            mProgressSize = typedArray.getDimension(R.styleable.CircleProgressText_progressSize, 44*dip);
            mProgressColor = typedArray.getColor(R.styleable.CircleProgressText_progressTint, 0xffff553a);
            mProgressThick = typedArray.getDimension(R.styleable.CircleProgressText_progressThick, 2*dip);
            mMax = typedArray.getInt(R.styleable.CircleProgressText_progressTotal, 100);
            mProgress = typedArray.getInt(R.styleable.CircleProgressText_progressValue, 0);
            typedArray.recycle();
        }

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(mCircleColor);

        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mProgressThick);
        mProgressPaint.setColor(mProgressColor);
        mOval = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingBottom() - getPaddingTop();
        // The circle fits the content area and is capped at mCircleSize, but it is centered on the
        // whole view, so unequal padding does not shift it.
        float diameter = Math.min(width, height);
        diameter = Math.min(diameter, mCircleSize);

        canvas.drawCircle(getWidth()/2f, getHeight()/2f, diameter/2f, mPaint);

        // The arc's square shares the circle's center and is capped at mProgressSize. The stroke
        // straddles its edge, half inside and half outside.
        diameter = Math.min(diameter, mProgressSize);
        mOval.set((getWidth() - diameter)/2f, (getHeight() - diameter)/2f,
                (getWidth() + diameter)/2f, (getHeight() + diameter)/2f);
        // Starts at 12 o'clock and sweeps clockwise, so progress 25 of 100 gives 90 degrees.
        canvas.drawArc(mOval, -90, mProgress*360f/mMax, false, mProgressPaint);
        super.onDraw(canvas);
    }

    /**
     * Neither setter invalidates, so a new value shows only at the next redraw.
     */
    public void setMax(int max) {
        this.mMax = max;
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
    }
}
