/*
 * A ViewDragHelper lets only the second child be dragged sideways, between its padded left edge
 * and that edge minus the first child's width, and animates it to one end on release. Every touch
 * event goes to the helper, and computeScroll drives the slide frame by frame. isOpened holds the
 * target end as soon as a slide starts. onLayout puts the open offset back, because FrameLayout
 * layout returns the main view to the left. The children are read in onFinishInflate, so they must
 * come from inflation.
 */
package com.normeto.playbook.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Row layout with two children: the first is the menu, laid out at the right edge behind the
 * second, the main view. Swiping the main view left by the menu's width reveals the menu.
 */
public class SwipeRevealLayout extends FrameLayout {

    private final ViewDragHelper mDragHelper;
    private View mMenuView;
    private View mMainView;
    private boolean isOpened;
    private SimpleSwipeListener mSwipeListener;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == mMainView;
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                // A sideways drag must not be taken over by a scrolling parent list.
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return mMenuView.getWidth();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Keeps the main view's left edge within [paddingLeft − menu width, paddingLeft]:
                // with padding 0 and a 200px menu, a drag to −250 gives −200 and a drag to 30
                // gives 0.
                return Math.max(getPaddingLeft() - mMenuView.getWidth(), Math.min(getPaddingLeft(), left));
            }

            /**
             * A left fling, or a release past half the menu, opens; anything else closes.
             */
            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // With padding 0 and a 200px menu, a still release at −120 opens because it is
                // below −100, while one at −80 closes; any rightward velocity closes.
                boolean open = xvel < 0
                        || (xvel == 0 && releasedChild.getLeft() < getPaddingLeft() - mMenuView.getWidth() / 2);
                settle(open);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mMenuView = getChildAt(0);
        mMainView = getChildAt(1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int menuRight = getWidth() - getPaddingRight();
        mMenuView.layout(menuRight - mMenuView.getMeasuredWidth(), mMenuView.getTop(), menuRight,
                mMenuView.getBottom());
        if (isOpened) {
            // Without this, any relayout while open would slide the main view back over the menu.
            mMainView.offsetLeftAndRight(-mMenuView.getMeasuredWidth());
        }
    }

    public void setSwipeListener(SimpleSwipeListener listener) {
        mSwipeListener = listener;
    }

    public boolean isOpened() {
        return isOpened;
    }

    /**
     * Slides the main view back over the menu, or puts it back at once without animation.
     */
    public void close(boolean animation) {
        if (animation) {
            settle(false);
        } else {
            mDragHelper.abort();
            // Offsets by the distance to the padded left edge, so it works from any drag position.
            mMainView.offsetLeftAndRight(getPaddingLeft() - mMainView.getLeft());
            isOpened = false;
        }
    }

    /**
     * The listener hears only a change from closed to open.
     */
    private void settle(boolean open) {
        int left = open ? getPaddingLeft() - mMenuView.getWidth() : getPaddingLeft();
        mDragHelper.smoothSlideViewTo(mMainView, left, mMainView.getTop());
        ViewCompat.postInvalidateOnAnimation(this);
        boolean wasOpened = isOpened;
        // This is set before the animation ends, so isOpened reports the target state during the
        // slide.
        isOpened = open;
        if (open && !wasOpened && mSwipeListener != null) {
            mSwipeListener.onOpened(this);
        }
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            // Keeps asking for frames until continueSettling reports that the slide has finished.
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        // Consuming every event keeps the later events of the gesture coming here for the helper.
        return true;
    }

    public static class SimpleSwipeListener {
        public void onOpened(SwipeRevealLayout view) {
        }
    }
}
