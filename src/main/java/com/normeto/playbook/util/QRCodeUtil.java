/*
 * Builds a QR code bitmap in three steps. The text is encoded into a ZXing bit matrix of the
 * requested size, copied row by row into an ARGB pixel array, and then a scaled logo is optionally
 * painted over the middle.
 */
package com.normeto.playbook.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws QR codes as bitmaps.
 */
public class QRCodeUtil {

    /**
     * Encodes content (UTF-8) as a black on white QR code of width x height pixels. A non-null
     * logo is drawn in the centre at a fifth of the code's width.
     */
    public static Bitmap createQRCode(String content, int width, int height, Bitmap logo) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // The quiet border around the code is one module wide.
        hints.put(EncodeHintType.MARGIN, 1);
        // Throws WriterException when the content cannot be encoded.
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are stored row-major, so a pixel's index is y * width + x.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (logo != null) {
            int logoW = width / 5;
            // Keeps the logo's aspect ratio. In a 500x500 code logoW is 100, so a 200x100 logo
            // becomes 100x50 and is drawn at (200, 225).
            int logoH = logoW * logo.getHeight() / logo.getWidth();
            Bitmap scaled = Bitmap.createScaledBitmap(logo, logoW, logoH, true);
            new Canvas(bitmap).drawBitmap(scaled, (width - logoW) / 2f, (height - logoH) / 2f, null);
        }
        return bitmap;
    }
}
