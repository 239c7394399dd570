/*
 * Renders picture pages in a pager, each into a ScaleAnimationImageView bounded by the screen
 * size. The gesture callback set through setOnGesturesCallBack is handed to each image view as it
 * renders. resetOldViewScale lets the caller return a page's zoom to its default when the page
 * leaves.
 */
package com.normeto.playbook.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.normeto.playbook.R;
import com.normeto.playbook.base.BasePagerAdapter;
import com.normeto.playbook.base.CommonAdapter;
import com.normeto.playbook.model.PicturePage;
import com.normeto.playbook.util.ViewUtil;
import com.normeto.playbook.view.ScaleAnimationImageView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picture Play Page Adapter
 */
public class PicturePageAdapter extends BasePagerAdapter<PicturePage> {

    private final Logger logger = LoggerFactory.getLogger(PicturePageAdapter.class);
    private ScaleAnimationImageView.OnGesturesCallBack mCallBack;
  
    /**
     * Screen size in pixels, read once at construction and used as the bounds for decoding.
     */
    private final int mScreenW;
    private final int mScreenH;
 
    public PicturePageAdapter(Context context, List<PicturePage> beans) {
         super(context, beans, R.layout.play_picture_page_item);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        mScreenW = displayMetrics.widthPixels;
        mScreenH = displayMetrics.heightPixels;
    }
 
    @Override
    public void renderItemView(CommonAdapter.ViewHolder holder, PicturePage playPage) {
        // Pages with an empty path are skipped, leaving the view as the holder last showed it.
        if (!TextUtils.isEmpty(playPage.getPicturePath())) {
            ScaleAnimationImageView imageView = holder.getView(R.id.picture_image);
            // Pages rendered before setOnGesturesCallBack is called get whatever callback was set
            // at that time, which may be null.
            imageView.setOnGesturesCallBack(mCallBack);
            try {
                System.out.println("decode start");
                // A positive resource id takes priority and loads a packaged drawable. Otherwise
                // the file at the path is decoded through ViewUtil.resizeImage with the page's key
                // and the screen bounds.
                if (playPage.getPictureRes() > 0) {
                    imageView.setImageDrawable(getResources().getDrawable(playPage.getPictureRes()));
                } else {
                    imageView.setImageDrawable(ViewUtil.resizeImage(getContext(),
                            playPage.getSecretKey(), playPage.getPicturePath(),
                            mScreenW, mScreenH));
                }
                System.out.println("decode end");
            } catch (Exception e) {
                // A failed load is logged and the image view keeps whatever it showed before.
                logger.error("decodeBitmap", e);
            }
        }
    }

    public void resetOldViewScale(View contentView) {
        // A null view, or a view without picture_image, is ignored.
        if (contentView != null) {
            ScaleAnimationImageView imageView = (ScaleAnimationImageView) contentView.findViewById(R.id.picture_image);
            if (imageView != null) {
                imageView.resetScale();
            }
        }
    }

    public void setOnGesturesCallBack(ScaleAnimationImageView.OnGesturesCallBack callBack) {
        mCallBack = callBack;
    }
}
