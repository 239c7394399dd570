/*
 * Starts a looper thread whose DecodeHandler decodes frames with the hints built in the
 * constructor. getHandler blocks on a latch until run has created that handler, so the main thread
 * can use it right after start.
 */
package com.fenletro.app.zxing.decoding;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The thread the preview frames are decoded on.
 */
final class DecodeThread extends Thread {

    private final Handler mResultHandler;
    private final Map<DecodeHintType, Object> mHints = new EnumMap<>(DecodeHintType.class);
    private final CountDownLatch mHandlerInitLatch = new CountDownLatch(1);
    private Handler mHandler;

    DecodeThread(Handler resultHandler, Collection<BarcodeFormat> decodeFormats, String characterSet) {
        mResultHandler = resultHandler;
        // A null format list falls back to QR codes and the four product barcode formats.
        mHints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats != null ? decodeFormats
                : EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
        if (characterSet != null) {
            mHints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
    }

    /** The handler of this thread, once it is running. */
    Handler getHandler() {
        try {
            // Blocks until run has counted the latch down; if called before start, it waits until
            // the thread is running.
            mHandlerInitLatch.await();
        } catch (InterruptedException e) {
            // the handler is set by now
        }
        return mHandler;
    }

    @Override
    public void run() {
        Looper.prepare();
        // The handler must be created after Looper.prepare so it binds to this thread's looper.
        mHandler = new DecodeHandler(mResultHandler, mHints);
        mHandlerInitLatch.countDown();
        // Returns only after the quit message stops the looper, which ends the thread.
        Looper.loop();
    }
}
