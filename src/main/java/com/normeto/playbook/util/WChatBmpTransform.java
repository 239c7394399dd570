/*
 * Picasso transformation that scales an image to 150 pixels wide, keeping its ratio. It draws the
 * result at the top-left of a white square whose side is the larger of 150 and the new height, so
 * a 300x600 source becomes 150x300 on a 300x300 square.
 */
package com.normeto.playbook.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.squareup.picasso.Transformation;

public class WChatBmpTransform implements Transformation {

    private static final int WIDTH = 150;

    @Override
    public Bitmap transform(Bitmap source) {
        int bmWidth = source.getWidth();
        int bmHeight = source.getHeight();
        int newHeight = (int)(bmHeight*1.0f/bmWidth*WIDTH);
        Bitmap result = Bitmap.createScaledBitmap(source, WIDTH, newHeight, true);
        // Picasso expects the input to be recycled when a different bitmap is returned.
        if (result != source) {
            source.recycle();
        }

        int r = Math.max(WIDTH, newHeight);
        Bitmap out = Bitmap.createBitmap(r, r, result.getConfig());
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(result, 0, 0, null);
        if (result != out) {
            result.recycle();
        }

        return out;
    }

    @Override
    public String key() {
        return "white_bg";
    }
}
