/*
 * Keeps one shared camera object for the whole app. openDriver opens the back camera on a surface,
 * picks a preview size close to the screen's shape and fixes a centred square framing rectangle;
 * after that, startPreview, requestPreviewFrame and requestAutoFocus drive the camera, and
 * closeDriver releases it. Frame and focus requests are one-shot: the handler and message code are
 * stored in fields, and the shared callbacks post once and then clear the handler, so the caller
 * must ask again for each new result. stopPreview clears both stored handlers, so a frame or focus
 * result that arrives after stopping is dropped. buildLuminanceSource later maps the framing
 * rectangle from screen pixels onto a frame's pixels.
 */
package com.fenletro.app.zxing.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera: shows its preview on a surface, hands single preview frames and
 * auto-focus results to handlers, and knows the framing rectangle the barcode is placed in.
 */
public final class CameraManager {

    /** Delay before the next auto-focus is asked for. */
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    /** Preview sizes above this many pixels only slow decoding down. */
    private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;

    /**
     * Set once by init and read through get; it stays null until init has run.
     */
    private static CameraManager sCameraManager;

    private final Context mContext;
    private Camera mCamera;
    private boolean mPreviewing;
    private boolean mPortrait;
    private Point mScreenSize;
    private Point mPreviewSize;
    private Rect mFramingRect;
    private Handler mPreviewHandler;
    private int mPreviewMessage;
    private Handler mAutoFocusHandler;
    private int mAutoFocusMessage;

    /**
     * Shared by every requestPreviewFrame call. Clearing mPreviewHandler after posting means each
     * request delivers at most one frame, and a handler already cleared by stopPreview drops the
     * frame.
     */
    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (mPreviewHandler != null) {
                mPreviewHandler.obtainMessage(mPreviewMessage, mPreviewSize.x, mPreviewSize.y, data).sendToTarget();
                mPreviewHandler = null;
            }
        }
    };

    /**
     * Posts the focus message 1.5 s after focusing ends, whether or not focusing succeeded. It
     * then clears the handler, so a late callback after stopPreview posts nothing.
     */
    private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (mAutoFocusHandler != null) {
                mAutoFocusHandler.sendEmptyMessageDelayed(mAutoFocusMessage, AUTO_FOCUS_INTERVAL_MS);
                mAutoFocusHandler = null;
            }
        }
    };

    private CameraManager(Context context) {
        mContext = context;
    }

    /**
     * Only the first call creates the manager; later calls keep the first context.
     */
    public static void init(Context context) {
        if (sCameraManager == null) {
            sCameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return sCameraManager;
    }

    /**
     * Opens the camera on the given surface. The screen size is the visible area the preview
     * fills; the preview size and the framing rectangle are chosen from it.
     */
    public void openDriver(SurfaceHolder holder, int width, int height) throws IOException {
        // An already open camera is reused, so calling this again after a surface change only
        // reapplies the display, the sizes and the rectangle.
        if (mCamera == null) {
            mCamera = Camera.open();
        }
        mCamera.setPreviewDisplay(holder);
        mPortrait = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The camera delivers frames in landscape; turning the display 90 degrees makes the
        // preview upright in portrait.
        mCamera.setDisplayOrientation(mPortrait ? 90 : 0);
        Camera.Parameters parameters = mCamera.getParameters();
        // In portrait the screen sides are swapped so the ratio is compared against landscape
        // preview sizes; for example, a 1080x1920 screen is matched as 1920x1080.
        Camera.Size size = findPreviewSize(parameters,
                mPortrait ? height : width, mPortrait ? width : height);
        parameters.setPreviewSize(size.width, size.height);
        mCamera.setParameters(parameters);
        mPreviewSize = new Point(size.width, size.height);
        mScreenSize = new Point(width, height);
        // The rectangle is a square with sides of three quarters of the shorter screen side,
        // centred. For a 1080x1920 screen, side is 810, left is 135 and top is 555, giving (135,
        // 555, 945, 1365).
        int side = Math.min(width, height) * 3 / 4;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        mFramingRect = new Rect(left, top, left + side, top + side);
    }

    /** The supported size closest to the screen's aspect ratio, the larger one on a near tie. */
    private static Camera.Size findPreviewSize(Camera.Parameters parameters, int width, int height) {
        float ratio = (float) width / height;
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        for (Camera.Size size : sizes) {
            int pixels = size.width * size.height;
            float diff = Math.abs((float) size.width / size.height - ratio);
            // For the first size within the pixel limit, bestDiff is still Float.MAX_VALUE, so the
            // first test is true and best.width is never read while best is null. After that, a
            // size wins if its ratio is better by more than 0.05, or if it is within 0.05 and has
            // more pixels. With ratio 1.778, 1280x720 is taken first (diff 0), and 1920x1080 then
            // replaces it (same diff, more pixels).
            if (pixels <= MAX_PREVIEW_PIXELS && (diff < bestDiff - 0.05f
                    || diff < bestDiff + 0.05f && pixels > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        // When every supported size is over the pixel limit, the camera's current preview size is
        // kept.
        return best != null ? best : parameters.getPreviewSize();
    }

    public void closeDriver() {
        if (mCamera != null) {
            // Stopping before release clears the stored handlers as well.
            stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void startPreview() {
        // mPreviewing guards against starting twice; frame and focus requests are ignored until
        // this has run.
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public void stopPreview() {
        if (mCamera != null && mPreviewing) {
            mCamera.stopPreview();
            mPreviewHandler = null;
            mAutoFocusHandler = null;
            mPreviewing = false;
        }
    }

    /**
     * Asks for one preview frame. It arrives at the handler as message {@code what} with the
     * frame bytes in obj and the preview width and height in arg1 and arg2.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        if (mCamera != null && mPreviewing) {
            mPreviewHandler = handler;
            mPreviewMessage = what;
            // The one-shot callback is registered again on each request, because the camera drops
            // it after one frame.
            mCamera.setOneShotPreviewCallback(mPreviewCallback);
        }
    }

    /** Focuses once; message {@code what} reaches the handler a moment after focusing ends. */
    public void requestAutoFocus(Handler handler, int what) {
        if (mCamera != null && mPreviewing) {
            mAutoFocusHandler = handler;
            mAutoFocusMessage = what;
            mCamera.autoFocus(mAutoFocusCallback);
        }
    }

    /** The rectangle on screen the barcode should be placed in, null before the camera is open. */
    public Rect getFramingRect() {
        return mFramingRect;
    }

    /**
     * Wraps a preview frame for decoding, cut to the framing rectangle. In portrait the frame is
     * turned upright first, as the camera delivers it in landscape.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // Only the first width*height bytes, the luminance plane, are copied. Pixel (x, y) moves
        // to column height-1-y of row x, a clockwise quarter turn: in a 4x2 frame, pixel (0,0)
        // lands at index 1, the top-right of the new 2x4 image.
        if (mPortrait) {
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - 1 - y] = data[y * width + x];
                }
            }
            data = rotated;
            int swap = width;
            width = height;
            height = swap;
        }
        // The screen rectangle is scaled on each axis by frame size over screen size, which lines
        // up only while the preview fills the screen at the same shape. With a 1080x1920 frame and
        // screen, it stays (135, 555, 945, 1365). openDriver must have run first, since
        // mFramingRect and mScreenSize are null before that.
        int left = mFramingRect.left * width / mScreenSize.x;
        int top = mFramingRect.top * height / mScreenSize.y;
        int right = mFramingRect.right * width / mScreenSize.x;
        int bottom = mFramingRect.bottom * height / mScreenSize.y;
        return new PlanarYUVLuminanceSource(data, width, height, left, top, right - left, bottom - top, false);
    }
}
