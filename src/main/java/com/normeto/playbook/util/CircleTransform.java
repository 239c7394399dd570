/*
 * Turns the bitmap Picasso decoded into a circled one, passing the work to ViewUtil.
 */
package com.normeto.playbook.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * This Picasso transformation crops the image to its centred square and masks it to a circle.
 */
public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = ViewUtil.getCircleBitmap(source, 0, 0);
        // getCircleBitmap always returns a new bitmap, and Picasso requires the source recycled.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso adds this key to its cache key, so circled and plain copies of the same image
        // are cached separately.
        return "circle";
    }
}
