/*
 * Scales its drawable to the view height and pans it sideways as a pager scrolls. onMeasure
 * recomputes the scale whenever the height spec changes and then recomputes the per-page step
 * through setPageCount, which does nothing until a width is known. onPageScroll turns a page
 * position into an absolute offset and applies only the change since the previous call to the
 * image matrix.
 */
package com.normeto.playbook.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

public class ScrollImageView extends ImageView {

    private int mScreenW;
    private int mPageCount;
    /**
     * This is the horizontal pan per page in pixels, capped at 100 dp.
     */
    private float mStepW;
    private float mLastPageOffset;
    private Matrix matrix = new Matrix();
    private Matrix currentMatrix = new Matrix();
    private float mScaleY = 1;
    private int mHeightMeasureSpec;

    public ScrollImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d != null){
            // The scale is recomputed only on the first measure with a drawable or when the height
            // spec changes.
            if (mScreenW <= 0 || mHeightMeasureSpec != heightMeasureSpec) {
                mHeightMeasureSpec = heightMeasureSpec;
                mScreenW = View.MeasureSpec.getSize(widthMeasureSpec);
                int screenH = View.MeasureSpec.getSize(heightMeasureSpec);
                int imgH = d.getIntrinsicHeight();
                // For example, a view 800 px high with a 400 px high image gives a scale of 2.
                mScaleY = screenH * 1.0f / imgH;

                if (mScaleY != 0) {
                    matrix.reset();
                    matrix.postScale(mScaleY, mScaleY);
                    setImageMatrix(matrix);
                }
                setPageCount(mPageCount);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void postTranslate(float dx, float dy){
        currentMatrix.set(getImageMatrix());
        matrix.set(currentMatrix);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    public void setPageCount(int pageCount){
        mPageCount = pageCount;
        if (mScreenW > 0) {
            Drawable d = getDrawable();
            int imgW = d.getIntrinsicWidth();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float density = metrics.density;
            // The image's overflow beyond the display width is spread over pageCount - 1 steps.
            // For example, a 1000 px image at scale 2 on a 1080 px display gives 920 over 5 pages,
            // which is 230 per page, then capped at 100 dp (300 px at density 3).
            mStepW = (imgW * mScaleY - metrics.widthPixels) * 1.0f / (pageCount - 1);
            if (mStepW > 100 * density){
                mStepW = 100 * density;
            }
        }
    }

    public void onPageScroll(int position, float positionOffset){
        // The translation is relative, so the change since the last offset is applied. At a step
        // of 100, moving from 0 to 1.5 pages shifts the image by -150.
        float pageOffset = (position + positionOffset) * mStepW;
        postTranslate(mLastPageOffset - pageOffset, 0);
        mLastPageOffset = pageOffset;
    }
}
