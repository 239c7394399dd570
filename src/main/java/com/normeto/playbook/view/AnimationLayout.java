/*
 * Full-screen overlay that animates a transition between a captured screen image and a snapshot of
 * another layout. Callers set the animation data, then the root layout, then call startAnimation.
 * That call snapshots the root layout on first use and runs the item and target animations
 * together. startCloseAnimation plays the reverse and needs that snapshot to exist. The optional
 * end callback runs after either direction.
 */
package com.normeto.playbook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.normeto.playbook.R;
import com.normeto.playbook.presenter.AnimateControl;
import com.normeto.playbook.util.SimpleAnimationListener;

public class AnimationLayout extends FrameLayout {

    @InjectView(R.id.from_image)
    ImageView fromImage;
    @InjectView(R.id.to_image)
    ImageView toImage;
    @InjectView(R.id.item_image)
    ImageView itemImage;

    /**
     * Holds the starting bitmap and the item's bitmap and rectangle, which every animation reads.
     */
    AnimateControl.AnimDataWrap dataWrap;
    private FrameLayout mToLayout;
    Bitmap toBmp;

    private Runnable mOnAnimateEnded;
    private int mBottomMargin;

    public AnimationLayout(Context context) {
        super(context);
        setBackgroundResource(R.color.theme_color);
        LayoutInflater.from(context).inflate(R.layout.animate_layout, this);
        ButterKnife.inject(this);
    }

    public void setAnimDataWrap(AnimateControl.AnimDataWrap dataWrap) {
        this.dataWrap = dataWrap;

        ViewGroup.LayoutParams fromLp = fromImage.getLayoutParams();
        // Non-positive heights include match_parent and wrap_content, so only a fixed height is
        // kept. Otherwise the view takes the bitmap's height.
        if (fromLp.height <= 0) {
            fromLp.height = dataWrap.fromBmp.getHeight();
        }
        fromImage.setImageBitmap(dataWrap.fromBmp);
        itemImage.setImageBitmap(dataWrap.itemBmp);

        // Places the item image at the item rectangle's top-left through its margins, and the cast
        // needs FrameLayout params.
        LayoutParams lp = (LayoutParams)itemImage.getLayoutParams();
        lp.topMargin = dataWrap.itemRect.top;
        lp.leftMargin = dataWrap.itemRect.left;
    }

    public void setRootLayout(FrameLayout rootLayout) {
        this.mToLayout = rootLayout;
    }

    public void prepareToBmp() {
        setVisibility(GONE);
        // A zero width means the root layout has not been laid out yet. It is therefore measured
        // and laid out at full screen size so the drawing cache has content to capture.
        if (mToLayout.getWidth() == 0) {
            mToLayout.setDrawingCacheEnabled(true);
            DisplayMetrics metrics =getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            mToLayout.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

            mToLayout.layout(0, 0, mToLayout.getMeasuredWidth(), mToLayout.getMeasuredHeight());
        }
        mToLayout.buildDrawingCache();
        // The bitmap belongs to the root layout's drawing cache and is shown in toImage.
        toBmp = mToLayout.getDrawingCache();

        setVisibility(VISIBLE);
        toImage.setImageBitmap(toBmp);

        // This is the height by which the snapshot exceeds the starting image, for example 1920 -
        // 600 = 1320.
        mBottomMargin = toBmp.getHeight() - dataWrap.fromBmp.getHeight();


    }

    public void startAnimation() {
        // Takes the snapshot lazily when prepareToBmp was not called beforehand.
        if (toBmp == null) prepareToBmp();
        startItemAnimation();
        startToAnimation();
    }

    private void startItemAnimation() {
        final Rect toRect = new Rect(0, 0, toBmp.getWidth(), toBmp.getHeight());
        Animation animation = AnimateControl.getItemAnimate(dataWrap.itemRect, toRect);
        itemImage.startAnimation(animation);
    }

    private void startToAnimation() {
        final Rect toRect = new Rect(0, 0, toBmp.getWidth(), toBmp.getHeight());
        Animation set = AnimateControl.getToAnimate(dataWrap.itemRect, toRect);
        set.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The callback runs before the overlay hides itself.
                if (mOnAnimateEnded != null) mOnAnimateEnded.run();
                setVisibility(GONE);
            }
        });
        toImage.startAnimation(set);
    }

    public void setOnAnimateEnded(Runnable runnable) {
        this.mOnAnimateEnded = runnable;
    }

    /**
     * Unlike the opening animation, this leaves the overlay visible when done, and toBmp must
     * already be set.
     */
    public void startCloseAnimation() {
        setVisibility(VISIBLE);
        final Rect toRect = new Rect(0, 0, toBmp.getWidth(), toBmp.getHeight());
        Animation itemCloseAnimate = AnimateControl.getItemCloseAnimate(dataWrap.itemRect, toRect);
        itemImage.startAnimation(itemCloseAnimate);

        Animation animationSet = AnimateControl.getToCloseAnimate(dataWrap.itemRect, toRect);
        animationSet.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (mOnAnimateEnded != null) mOnAnimateEnded.run();
            }
        });
        toImage.startAnimation(animationSet);
    }

    /**
     * Zero until prepareToBmp has run.
     */
    public int getBottomMargin() {
        return mBottomMargin;
    }

}
