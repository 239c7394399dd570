/*
 * Shows a drawable through a matrix built from two parts. A base matrix fits the drawable centred
 * into the view, and a zoom matrix is changed by gestures; the two are multiplied into the draw
 * matrix on every change. Touches go first to a scale detector for pinches, and otherwise to a
 * gesture detector for taps, double taps and drags. Each change to the zoom matrix passes through
 * checkBounds, which keeps the image centred or covering the view. The base matrix is rebuilt, and
 * the zoom dropped, whenever the drawable or the view size changes.
 */
package com.normeto.playbook.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Picture view for the pagers: the image is fitted to the view, can be pinched between 1x and 3x,
 * zoomed to 2x and back by a double tap (animated) and panned while zoomed. Taps and zooms are
 * reported to the OnGesturesCallBack.
 */
public class ScaleAnimationImageView extends ImageView {

    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    /** Fits the drawable into the view. */
    private final Matrix mBaseMatrix = new Matrix();
    /** The user's zoom and pan on top of the base matrix. */
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * The base matrix followed by the zoom matrix; this is the matrix actually handed to the
     * ImageView.
     */
    private final Matrix mDrawMatrix = new Matrix();
    /**
     * Scratch rectangle shared by updateBaseMatrix and getDisplayRect. A rect returned by
     * getDisplayRect is only valid until the next call to either.
     */
    private final RectF mRect = new RectF();
    /**
     * Scratch array for reading values out of the zoom matrix.
     */
    private final float[] mValues = new float[9];
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private OnGesturesCallBack mCallBack;

    public ScaleAnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (mCallBack != null) {
                    mCallBack.onDown();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once no second tap has followed, so a double tap never also reports a
                // single tap.
                if (mCallBack != null) {
                    mCallBack.onSingleTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above 1x goes back to 1x; otherwise the image zooms to 2x around the
                // tapped point.
                animateScale(getScale() > 1f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                if (mCallBack != null) {
                    mCallBack.onDoubleTap();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() > 1f) {
                    // The distances are the previous position minus the current one, so they are
                    // negated for the image to follow the finger. At 1x there is nothing to pan.
                    mSuppMatrix.postTranslate(-distanceX, -distanceY);
                    checkBounds();
                }
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Limits the factor so the zoom stays between 1x and MAX_SCALE.
                float scale = getScale();
                // At 2.5x, a pinch factor of 1.5 is cut to 1.2, reaching exactly 3x. At 1x, a
                // factor of 0.8 is raised to 1.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                checkBounds();
                if (mCallBack != null) {
                    mCallBack.onScale();
                }
                return true;
            }
        });
    }

    public void setOnGesturesCallBack(OnGesturesCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Drops any zoom and pan, showing the fitted image again.
     */
    public void resetScale() {
        mSuppMatrix.reset();
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    /**
     * Fits the drawable centred into the view and resets the zoom. Does nothing before the view has
     * a size, which also covers calls from the ImageView constructor.
     */
    private void updateBaseMatrix() {
        Drawable d = getDrawable();
        if (getWidth() == 0 || d == null) {
            return;
        }
        mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // CENTER keeps the aspect ratio. A 1000x500 drawable in a 500x500 view is scaled to
        // 500x250 and moved down 125px.
        mBaseMatrix.setRectToRect(mRect, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        resetScale();
    }

    private void applyMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        // postConcat applies the zoom after the fit, so zoom and pan work in view pixels.
        mDrawMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDrawMatrix);
    }

    private float getScale() {
        mSuppMatrix.getValues(mValues);
        // Only uniform scales and translations are ever posted, so the x scale is the zoom factor,
        // 1 when unzoomed.
        return mValues[Matrix.MSCALE_X];
    }

    private RectF getDisplayRect() {
        Drawable d = getDrawable();
        mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Maps the drawable's bounds through the current draw matrix, giving where the image sits
        // in view pixels.
        mDrawMatrix.mapRect(mRect);
        return mRect;
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and otherwise keeps the view
     * covered, then applies the matrix.
     */
    private void checkBounds() {
        if (getDrawable() == null) {
            return;
        }
        // The draw matrix must be current before measuring where the image lies.
        applyMatrix();
        RectF rect = getDisplayRect();
        mSuppMatrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
        applyMatrix();
    }

    private static float offset(float start, float end, int size) {
        if (end - start <= size) {
            // When the image is smaller than the view, it moves to the middle. A 300px wide image
            // at left 0 in a 500px view moves by 100.
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            // When the image is larger but leaves a gap at the start, it is pulled back to 0, so
            // left 50 moves by -50. The next case does the same at the end.
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    private void animateScale(final float target, final float focusX, final float focusY) {
        ValueAnimator animator = ValueAnimator.ofFloat(getScale(), target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // postScale multiplies, so each frame applies the ratio of the animated scale to
                // the current one. checkBounds may shift the image between frames, but the scale
                // still ends at the target.
                float factor = (Float) animation.getAnimatedValue() / getScale();
                mSuppMatrix.postScale(factor, factor, focusX, focusY);
                checkBounds();
            }
        });
        animator.start();
    }

    /**
     * While the image can still pan in a direction, a parent ViewPager leaves the drag to it.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (getDrawable() == null) {
            return false;
        }
        RectF rect = getDisplayRect();
        // One pixel of slack absorbs float rounding, so an image resting at an edge reports that
        // it cannot scroll further that way.
        return direction < 0 ? rect.left < -1 : rect.right > getWidth() + 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A second finger starts a pinch, which the parent must not take over.
        if (event.getPointerCount() > 1 && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The scale detector sees every event so it can track pinches. During a pinch the gesture
        // detector is skipped, so no drag or tap fires.
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // Always consuming the event keeps the following moves and the final up coming to this
        // view.
        return true;
    }

    /**
     * Reports gestures to the owner. onScale runs for every pinch step, and onDoubleTap runs after
     * the zoom animation has started.
     */
    public interface OnGesturesCallBack {
        void onDown();

        void onSingleTap();

        void onDoubleTap();

        void onScale();
    }
}
