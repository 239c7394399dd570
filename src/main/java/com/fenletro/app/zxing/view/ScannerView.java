/*
 * Draws, from CameraManager's framing rectangle, a mask of four bands around it, a laser bar that
 * steps down inside it, and its outline. It then schedules its own redraw of just the rectangle,
 * so it keeps animating as long as it is drawn. drawScanner puts the laser back at the top.
 */
package com.fenletro.app.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.fenletro.app.zxing.camera.CameraManager;

/**
 * The viewfinder over the camera preview: the framing rectangle with the area around it
 * darkened, and a laser line running down the rectangle.
 */
public final class ScannerView extends View {

    private static final long ANIMATION_DELAY_MS = 20L;
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xFFFFFFFF;
    private static final int LASER_COLOR = 0xFF00C853;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    /** Distance of the laser line from the top of the frame. */
    private int mLaserOffset;

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    /** Starts the viewfinder over with the laser at the top. */
    public void drawScanner() {
        mLaserOffset = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = CameraManager.get().getFramingRect();
        // Nothing is drawn, and no redraw is scheduled, until the camera has been opened.
        if (frame == null) {
            return;
        }
        int width = getWidth();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(MASK_COLOR);
        // The four bands (top, left, right and bottom) cover everything outside the frame without
        // overlapping, so the mask is equally dark everywhere.
        canvas.drawRect(0, 0, width, frame.top, mPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, mPaint);
        canvas.drawRect(0, frame.bottom, width, getHeight(), mPaint);

        mPaint.setColor(LASER_COLOR);
        float laserTop = frame.top + mLaserOffset;
        // The laser is 2 dp high and inset 4 dp from each side of the frame.
        canvas.drawRect(frame.left + mDensity * 4, laserTop, frame.right - mDensity * 4, laserTop + mDensity * 2, mPaint);
        // The laser moves 3 dp per frame and wraps before its 2 dp height could pass the bottom.
        // At density 3 with an 810 px frame, the offset grows by 9 and wraps modulo 804.
        mLaserOffset = (mLaserOffset + (int) (mDensity * 3)) % (frame.height() - (int) (mDensity * 2));

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mDensity);
        mPaint.setColor(FRAME_COLOR);
        canvas.drawRect(frame, mPaint);

        // About 50 redraws a second, limited to the frame area since only the laser moves.
        postInvalidateDelayed(ANIMATION_DELAY_MS, frame.left, frame.top, frame.right, frame.bottom);
    }
}
