/*
 * Runs on the decode thread's looper. Each decode message carries one preview frame, which is
 * cropped and turned upright through CameraManager, then decoded with the hints given to the
 * constructor. Each frame is answered with exactly one decode_succeeded or decode_failed message
 * to the result handler. A quit message stops the looper and so ends the thread.
 */
package com.fenletro.app.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.normeto.playbook.R;
import com.fenletro.app.zxing.camera.CameraManager;

import java.util.Map;

/**
 * Decodes preview frames on the decode thread and tells the result handler how it went.
 */
final class DecodeHandler extends Handler {

    /** Bundle key of the decoded barcode's greyscale image. */
    static final String BARCODE_BITMAP = "barcode_bitmap";

    private final Handler mResultHandler;
    private final MultiFormatReader mReader = new MultiFormatReader();

    DecodeHandler(Handler resultHandler, Map<DecodeHintType, Object> hints) {
        mResultHandler = resultHandler;
        mReader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.decode) {
            // arg1 and arg2 are the preview width and height, set by CameraManager's preview
            // callback.
            decode((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == R.id.quit) {
            Looper.myLooper().quit();
        }
    }

    private void decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
        Result result = null;
        try {
            // decodeWithState uses the hints set in the constructor, so they are not passed again
            // for each frame.
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // no barcode in this frame
        } finally {
            // The reader is reset after every frame, found or not, so no reader state carries into
            // the next frame.
            mReader.reset();
        }
        if (result == null) {
            // A failure answer is always sent, because the main-thread handler asks for the next
            // frame only when it receives one.
            Message.obtain(mResultHandler, R.id.decode_failed).sendToTarget();
            return;
        }
        Message message = Message.obtain(mResultHandler, R.id.decode_succeeded, result);
        Bundle bundle = new Bundle();
        // The thumbnail is a greyscale image of the cropped area the barcode was found in.
        bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(source.renderThumbnail(),
                source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
        message.setData(bundle);
        message.sendToTarget();
    }
}
