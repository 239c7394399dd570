/*
 * Runs off the main thread to turn a bitmap into a blurred backdrop shaped like the screen. It
 * shrinks the image to at most 120 dp wide, center-crops it to the display's aspect ratio and
 * blurs the crop with radius 25 through ViewUtil. The activity supplies the display metrics and
 * the context for the blur.
 */
package com.normeto.playbook.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

public class FastBlurTask extends AsyncTask<Bitmap, Void, Bitmap> {

    private Activity mActivity;

    public FastBlurTask(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected Bitmap doInBackground(Bitmap... params) {
        Bitmap bitmap = params[0];
        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int bitmapW = bitmap.getWidth();
        int bitmapH = bitmap.getHeight();
        float factorScreen = width * 1.0f / height;
        float factorImage = bitmapW * 1.0f / bitmapH;
        float maxWidth = 120f * dm.density;
        // Only the width is capped and the height follows the image ratio, so at density 3 a
        // 1080x720 image becomes 360x240.
        if (bitmapW > maxWidth) {
            bitmapW = (int) maxWidth;
            bitmapH = Math.round(bitmapW / factorImage);
        }
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmapW, bitmapH, false);
        Bitmap fastblurBitmap;
        // An image wider than the screen is cropped left and right, otherwise top and bottom. On a
        // 1080x1920 screen (ratio 0.5625), the 360x240 image keeps a 135-pixel strip starting at x
        // 113.
        if (factorImage > factorScreen) {
            int needW = Math.round(bitmapH * factorScreen);
            int x = Math.round((bitmapW - needW)/2f);
            Bitmap newBitmap = Bitmap.createBitmap(scaledBitmap, x, 0, needW, bitmapH);
            fastblurBitmap = ViewUtil.getFastblurBitmap(mActivity, newBitmap, 25);
        } else {
            int needH = Math.round(bitmapW / factorScreen);
            int y = Math.round((bitmapH - needH)/2f);
            Bitmap newBitmap = Bitmap.createBitmap(scaledBitmap, 0, y, bitmapW, needH);
            fastblurBitmap = ViewUtil.getFastblurBitmap(mActivity, newBitmap, 25);
        }
        return fastblurBitmap;
    }
}
