/*
 * Drives the scan loop on the main thread through a three-state machine. In PREVIEW one frame is
 * asked for and sent to the decode thread, and each failed decode asks for the next frame. A
 * success switches to SUCCESS and hands the result to the activity, and no more frames are
 * requested until a restart_preview message. Auto-focus repeats itself through auto_focus messages
 * only while in PREVIEW, and quitSynchronously moves to DONE so late focus and restart messages do
 * nothing.
 */
package com.fenletro.app.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.normeto.playbook.R;
import com.fenletro.app.zxing.CaptureActivity;
import com.fenletro.app.zxing.camera.CameraManager;

import java.util.Vector;

/**
 * Runs the scan on the main thread: asks the camera for frames, passes them to the decode
 * thread and gives a decoded barcode to the activity.
 */
public final class CaptureActivityHandler extends Handler {

    private enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    private final CaptureActivity mActivity;
    private final DecodeThread mDecodeThread;
    private State mState;

    /**
     * @param decodeFormats the formats to look for, null for QR codes and product barcodes
     * @param characterSet  the character set of the barcode text, null to guess it
     */
    public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats,
                                  String characterSet) {
        mActivity = activity;
        mDecodeThread = new DecodeThread(this, decodeFormats, characterSet);
        mDecodeThread.start();
        // Starting in SUCCESS lets the restartPreviewAndDecode call below pass its state check and
        // send the first frame request.
        mState = State.SUCCESS;
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.auto_focus) {
            if (mState == State.PREVIEW) {
                // Rearms focus each time the delayed message comes back, so focus keeps cycling
                // about every 1.5 s while decoding runs.
                CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
            }
        } else if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == R.id.decode_succeeded) {
            mState = State.SUCCESS;
            Bitmap barcode = message.getData().getParcelable(DecodeHandler.BARCODE_BITMAP);
            mActivity.handleDecode((Result) message.obj, barcode);
        } else if (message.what == R.id.decode_failed) {
            mState = State.PREVIEW;
            // Frames go straight to the decode thread's handler; this handler sees only the
            // outcome.
            CameraManager.get().requestPreviewFrame(mDecodeThread.getHandler(), R.id.decode);
        }
    }

    /** Stops the preview and waits for the decode thread to end. */
    public void quitSynchronously() {
        mState = State.DONE;
        CameraManager.get().stopPreview();
        // The quit message ends the decode thread's looper, which is what lets the join below
        // return.
        Message.obtain(mDecodeThread.getHandler(), R.id.quit).sendToTarget();
        try {
            mDecodeThread.join();
        } catch (InterruptedException e) {
            // go on with the pending messages removed
        }
        // Results the decode thread posted before it ended are removed, so the activity gets no
        // decode result after quitting.
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }

    private void restartPreviewAndDecode() {
        // Does nothing outside SUCCESS, so a restart during PREVIEW does not stack a second frame
        // request, and a restart in DONE starts nothing.
        if (mState == State.SUCCESS) {
            mState = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(mDecodeThread.getHandler(), R.id.decode);
            CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
            mActivity.drawViewfinder();
        }
    }
}
