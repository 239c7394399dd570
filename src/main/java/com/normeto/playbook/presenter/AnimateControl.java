/*
 * Static helpers for the open and close transition of a book cover and for list-item animations.
 * createOpenBookAnimData snapshots the tapped cover, the screen behind it with the cover hidden,
 * and the cover's on-screen rect. The get* factories compute a scale factor and a fixed pivot so
 * that a view scaled between itemRect and toRect lands exactly on the other rect, pair the scale
 * with a fade, and keep the end state. Open and close variants mirror each other by swapping from
 * and to values. One static NotifyCallBack is held for close notifications.
 */
package com.normeto.playbook.presenter;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.normeto.playbook.R;

public class AnimateControl {
    /**
     * Base duration of 500 ms; some animations use DURATION * 0.666f cast to int, which is 333 ms.
     */
    private static final int DURATION = 500;

    /**
     * Static, so a single registration is shared process-wide and each set replaces the previous
     * one.
     */
    private static NotifyCallBack notifyCloseCallBack;

    public static AnimDataWrap createOpenBookAnimData(View root, View itemRoot) {
        View item = itemRoot.findViewById(R.id.book_image);
        item.buildDrawingCache();
        Bitmap itemBmp = item.getDrawingCache();
        Rect rect = new Rect();
        item.getGlobalVisibleRect(rect);

        // The item is hidden before the root is captured so the background snapshot lacks the
        // cover; visibility is restored right after.
        itemRoot.setVisibility(View.INVISIBLE);
        root.buildDrawingCache();
        Bitmap fromBmp = root.getDrawingCache();
        itemRoot.setVisibility(View.VISIBLE);
        AnimDataWrap dataWrap = new AnimDataWrap();
        dataWrap.fromBmp = fromBmp;
        dataWrap.itemBmp = itemBmp;
        dataWrap.itemRect = rect;
        return dataWrap;
    }

    public static void startPageLeftAnimate(View pageItem) {
        AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        animationSet.addAnimation(alphaAnimation);
        int width = pageItem.getWidth();
        // Slides in from one view-width to the right to its place while fading in.
        TranslateAnimation translateAnimation = new TranslateAnimation(width, 0, 0, 0);
        animationSet.addAnimation(translateAnimation);
        animationSet.setDuration(DURATION);
        pageItem.startAnimation(animationSet);
    }

    public static Animation getItemAnimate(Rect itemRect, Rect toRect) {
        // Scaling about pivot p maps x to p + s(x − p). Requiring itemRect.left to land on
        // toRect.left gives p = (to.left − s·item.left) / (1 − s). Example: item left 100, width
        // 100; target left 0, width 400. Then s = 4 and p = −400 / −3 ≈ 133.3, and 100 maps to
        // 133.3 + 4(−33.3) = 0.
        float scaleX = toRect.width() * 1.0f / itemRect.width();
        float scaleY = toRect.height() * 1.0f / itemRect.height();

        float pX = (toRect.left - itemRect.left * scaleX) / (1 - scaleX);
        float pY = (toRect.top - itemRect.top * scaleY) / (1 - scaleY);

        AnimationSet set = new AnimationSet(true);
        // An ABSOLUTE pivot is measured from the view's own left and top, hence the subtraction of
        // itemRect.left and itemRect.top.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, scaleX, 1f, scaleY, Animation.ABSOLUTE, pX - itemRect.left, Animation.ABSOLUTE, pY - itemRect.top);
        scaleAnimation.setDuration(DURATION);

        set.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(DURATION);
        set.addAnimation(alphaAnimation);

        set.setFillAfter(true);

        return set;
    }

    public static Animation getItemCloseAnimate(Rect itemRect, Rect toRect) {
        float scaleX = toRect.width() * 1.0f / itemRect.width();
        float scaleY = toRect.height() * 1.0f / itemRect.height();

        float pX = (toRect.left - itemRect.left * scaleX) / (1 - scaleX);
        float pY = (toRect.top - itemRect.top * scaleY) / (1 - scaleY);

        AnimationSet set = new AnimationSet(true);
        // Reverse of getItemAnimate: starts at the target-sized scale and returns to 1 while
        // fading back in.
        ScaleAnimation scaleAnimation = new ScaleAnimation(scaleX, 1f, scaleY, 1f, Animation.ABSOLUTE, pX - itemRect.left, Animation.ABSOLUTE, pY - itemRect.top);
        scaleAnimation.setDuration(DURATION);

        set.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(DURATION);
        set.addAnimation(alphaAnimation);

        set.setFillAfter(true);

        return set;
    }

    public static Animation getToAnimate(Rect itemRect, Rect toRect) {
        // Here the ratio is inverted (item over target), so a view occupying toRect starts shrunk
        // onto itemRect and grows to full size.
        float sX = itemRect.width() * 1.0f / toRect.width();
        float sY = itemRect.height() * 1.0f / toRect.height();

        float pX = (itemRect.left - toRect.left * sX) / (1 - sX);
        float pY = (itemRect.top - toRect.top * sY) / (1 - sY);

        AnimationSet animSet = new AnimationSet(true);

        // The pivot is passed as computed, without subtracting toRect.left or toRect.top as the
        // item variants do.
        ScaleAnimation scale = new ScaleAnimation(sX, 1f, sY, 1f, Animation.ABSOLUTE, pX, Animation.ABSOLUTE, pY);
        scale.setDuration(DURATION);
        animSet.addAnimation(scale);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        // The fade-in completes at 333 ms while the scale runs the full 500 ms.
        alphaAnimation.setDuration((int) (DURATION * 0.666f));
        animSet.addAnimation(alphaAnimation);

        animSet.setFillAfter(true);
        return animSet;
    }

    public static Animation getToCloseAnimate(Rect itemRect, Rect toRect) {
        float sX = itemRect.width() * 1.0f / toRect.width();
        float sY = itemRect.height() * 1.0f / toRect.height();

        float pX = (itemRect.left - toRect.left * sX) / (1 - sX);
        float pY = (itemRect.top - toRect.top * sY) / (1 - sY);

        AnimationSet animSet = new AnimationSet(true);

        // Mirror of getToAnimate: shrinks from full size back onto itemRect while fading out over
        // the full duration.
        ScaleAnimation scale = new ScaleAnimation(1f, sX, 1f, sY, Animation.ABSOLUTE, pX, Animation.ABSOLUTE, pY);
        scale.setDuration(DURATION);
        animSet.addAnimation(scale);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(DURATION);
        animSet.addAnimation(alphaAnimation);

        animSet.setFillAfter(true);
        return animSet;
    }
    public static Animation getItemDeleteAnimate(){
        // Shrinks to nothing about the view's center; getItemInsertAnimate is its reverse.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1,0, 1,0,
                Animation.RELATIVE_TO_SELF, 0.5f,  Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration((int) (DURATION * 0.666f));
        scaleAnimation.setFillAfter(true);
        return scaleAnimation;
    }
    public static Animation getItemInsertAnimate(){
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1,0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f,  Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration((int) (DURATION * 0.666f));
        scaleAnimation.setFillAfter(true);
        return scaleAnimation;
    }

    public static class AnimDataWrap {
        public Bitmap fromBmp;
        public Bitmap itemBmp;
        public Rect itemRect;

        /**
         * True when either bitmap is missing or recycled; callers should check this before drawing
         * the snapshots.
         */
        public boolean isRecycled() {
            return fromBmp==null || itemBmp==null || fromBmp.isRecycled() || itemBmp.isRecycled();
        }
    }


    public static NotifyCallBack getNotifyCloseCallBack() {
        return notifyCloseCallBack;
    }

    public static void setNotifyCloseCallBack(NotifyCallBack notifyCloseCallBack) {
        AnimateControl.notifyCloseCallBack = notifyCloseCallBack;
    }

    public interface NotifyCallBack {
        void onClosePrepareAnimData(int index);
        void onOpenAnimateEnded();
    }
}
