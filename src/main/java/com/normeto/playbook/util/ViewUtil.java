/*
 * Provides bitmap helpers for the views. Decoding goes through decodeScaled, which first reads
 * only the image bounds, then picks a power-of-two sample size, then scales to the exact size.
 * getScaleBitmap uses it in cover mode; resizeImage uses it in fit mode after decrypting with
 * Utils.decryptAES. The blur runs two passes of blurRows over int pixel arrays, each pass
 * transposing its output. The other helpers each draw into a new ARGB_8888 bitmap and leave the
 * source untouched.
 */
package com.normeto.playbook.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSource;
import okio.Okio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Image helpers: Picasso loading, circle, square, scaled and blurred bitmaps, and decoding of the
 * encrypted page pictures.
 */
public class ViewUtil {
    private static Logger logger = LoggerFactory.getLogger(ViewUtil.class);

    /**
     * Starts a Picasso request on the shared instance. A null or empty url loads nothing, so only
     * the placeholder shows.
     */
    public static RequestCreator loadImage(Context context, String url) {
        // An empty url is mapped to null because Picasso rejects an empty path but accepts null.
        String path = TextUtils.isEmpty(url) ? null : url;
        return Picasso.with(context).load(path);
    }

    /**
     * Returns a new bitmap holding the source's centred square masked to a circle, with a ring of
     * borderWidth pixels in borderColor when borderWidth is positive. A null source gives null.
     */
    public static Bitmap getCircleBitmap(Bitmap source, int borderWidth, int borderColor) {
        if (source == null) {
            return null;
        }
        // The output is a square the size of the source's shorter side.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the shader so the centred square lands at the origin. A 300x200 source gives size
        // 200 and a shift of (-50, 0), so source columns 50 to 250 are drawn.
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        if (borderWidth > 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(borderWidth);
            border.setColor(borderColor);
            // A stroke is centred on its path, so the radius is pulled in by half the width to
            // keep the whole ring inside. Width 10 on size 200 draws the ring from radius 90 to
            // 100.
            canvas.drawCircle(radius, radius, radius - borderWidth / 2f, border);
        }
        return out;
    }

    /**
     * Returns a new blurred copy of the bitmap: a box blur of the given radius in pixels, run
     * across and then down. The context is not needed by this pure Java blur.
     */
    public static Bitmap getFastblurBitmap(Context context, Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The first pass blurs rows into temp as h x w. The second blurs the rows of temp, which
        // are the original columns, and transposes the result back into pixels.
        blurRows(pixels, temp, w, h, radius);
        blurRows(temp, pixels, h, w, radius);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Box-blurs each row of in (w x h) and writes it transposed into out (h x w), so two calls
     * blur both directions and restore the layout. Edge pixels are repeated past the borders.
     */
    private static void blurRows(int[] in, int[] out, int w, int h, int radius) {
        // Each output is the mean of div pixels: radius on each side plus the centre. A radius of
        // 0 copies the pixels unchanged.
        int div = radius * 2 + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int[] sum = new int[4];
            for (int i = -radius; i <= radius; i++) {
                // Fills the window for x = 0. Indices below 0 clamp to the first pixel of the row.
                add(sum, in[row + Math.min(Math.max(i, 0), w - 1)], 1);
            }
            for (int x = 0; x < w; x++) {
                // Each channel's sum is divided separately, dropping the remainder, and the four
                // bytes are packed back as ARGB.
                out[x * h + y] = (sum[0] / div) << 24 | (sum[1] / div) << 16 | (sum[2] / div) << 8 | sum[3] / div;
                // Slides the window one pixel right. It adds the pixel entering at x + radius + 1
                // and removes the one leaving at x - radius, both clamped to the row.
                add(sum, in[row + Math.min(x + radius + 1, w - 1)], 1);
                add(sum, in[row + Math.max(x - radius, 0)], -1);
            }
        }
    }

    /**
     * Adds the pixel's alpha, red, green and blue bytes to the running sums, or subtracts them
     * when sign is -1. Alpha uses >>> so the top bit cannot make it negative.
     */
    private static void add(int[] sum, int pixel, int sign) {
        sum[0] += sign * (pixel >>> 24);
        sum[1] += sign * (pixel >> 16 & 0xff);
        sum[2] += sign * (pixel >> 8 & 0xff);
        sum[3] += sign * (pixel & 0xff);
    }

    /**
     * Decodes the stream, shrunk so its shorter side is outSize (smaller images are kept), and
     * closes it. Returns null when the data is no image.
     */
    public static Bitmap getScaleBitmap(InputStream in, int outSize) throws IOException {
        BufferedSource source = Okio.buffer(Okio.source(in));
        try {
            // The whole stream is read into memory because decodeScaled decodes the bytes twice.
            return decodeScaled(source.readByteArray(), outSize, outSize, true);
        } finally {
            Utils.closeQuietly(source);
        }
    }

    /**
     * Returns a new size x size bitmap of the source's centred square.
     */
    public static Bitmap getSquareBitmap(Bitmap bitmap, int size) {
        int min = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // For a 300x200 bitmap, min is 200 and the source square runs from (50, 0) to (250, 200).
        // It is stretched to size x size with filtering.
        int left = (bitmap.getWidth() - min) / 2;
        int top = (bitmap.getHeight() - min) / 2;
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(bitmap, new Rect(left, top, left + min, top + min),
                new Rect(0, 0, size, size), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /**
     * Reads a page picture file, which is the image encrypted with AES under pageKey (see
     * Utils.decryptAES), and decodes it shrunk to fit width x height. Returns null when the file
     * cannot be read, decrypted or decoded.
     */
    public static Drawable resizeImage(Context context, String pageKey, String picturePath, int width, int height) {
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(new File(picturePath)));
            // The file is read whole and decrypted before decoding. Any failure on the way falls
            // through to the catch below.
            byte[] data = Utils.decryptAES(source.readByteArray(), pageKey);
            Bitmap bitmap = decodeScaled(data, width, height, false);
            return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
        } catch (Exception e) {
            logger.error("resizeImage " + picturePath, e);
            return null;
        } finally {
            Utils.closeQuietly(source);
        }
    }

    /**
     * Decodes image data shrunk to cover (cover true) or fit inside width x height, keeping the
     * aspect ratio and never enlarging. Subsampling keeps the decoded bitmap small before the
     * final scaling. Returns null when the data is no image.
     */
    private static Bitmap decodeScaled(byte[] data, int width, int height, boolean cover) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the size is read and no bitmap is allocated. outWidth
        // stays non-positive for data that is not an image.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        float scaleW = width * 1f / options.outWidth;
        float scaleH = height * 1f / options.outHeight;
        // Cover takes the larger factor so both sides reach the target; fit takes the smaller so
        // both stay within it. Capping at 1 keeps small images as they are. A 1000x500 image with
        // a 250x250 cover target gets scale 0.5, giving 500x250.
        float scale = Math.min(1f, cover ? Math.max(scaleW, scaleH) : Math.min(scaleW, scaleH));
        // At least 1, so a very thin image cannot round to a zero-sized bitmap.
        int outWidth = Math.max(1, Math.round(options.outWidth * scale));
        int outHeight = Math.max(1, Math.round(options.outHeight * scale));
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while the halved decode would still be at least the target. For
        // 1000x500 down to 500x250, sample 2 decodes 500x250, and sample 4 would be too small.
        while (options.outWidth / (options.inSampleSize * 2) >= outWidth
                && options.outHeight / (options.inSampleSize * 2) >= outHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // A sampled decode that already matches the target, as in that example, is returned
        // without another copy.
        if (bitmap == null || (bitmap.getWidth() == outWidth && bitmap.getHeight() == outHeight)) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);
        // createScaledBitmap can hand back its input unchanged, and that bitmap must then not be
        // recycled.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
