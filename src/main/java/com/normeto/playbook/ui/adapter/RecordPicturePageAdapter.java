/*
 * Pager adapter that shows each RecordPage as a zoomable picture, with its recording count and, on
 * the ending page, the record_next view. A picture is either a bundled drawable or a file decoded
 * by ViewUtil.resizeImage against the screen size, which is read once in the constructor. The
 * gesture callback is attached to each image as it is bound. resetOldViewScale resets the zoom of
 * the image inside a given page view.
 */
package com.normeto.playbook.ui.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.normeto.playbook.R;
import com.normeto.playbook.base.BasePagerAdapter;
import com.normeto.playbook.base.CommonAdapter;
import com.normeto.playbook.model.RecordPage;
import com.normeto.playbook.util.ViewUtil;
import com.normeto.playbook.view.ScaleAnimationImageView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordPicturePageAdapter extends BasePagerAdapter<RecordPage>{

    private ScaleAnimationImageView.OnGesturesCallBack mCallBack;
    //屏幕宽度高度
    private final int mScreenW;
    private final int mScreenH;
    private final Logger logger = LoggerFactory.getLogger(RecordPicturePageAdapter.class);


    public RecordPicturePageAdapter(Context context, List<RecordPage> beans) {
        super(context, beans, R.layout.record_picture_page_item);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenW = dm.widthPixels;
        mScreenH = dm.heightPixels;
    }

    @Override
    public void renderItemView(CommonAdapter.ViewHolder holder, RecordPage bean) {
        View pageView =  holder.getView(R.id.pager_wrap);
        // The page wrapper carries its RecordPage as its tag.
        pageView.setTag(bean);
        ScaleAnimationImageView imageView = holder.getView(R.id.picture_image);
        TextView record_count = holder.getView(R.id.record_count);

        final int recordSize = bean.getRecordSize();
        record_count.setText(String.format("%d",recordSize));
        record_count.setVisibility(recordSize > 0 ? View.VISIBLE : View.GONE);
        View record_next = holder.getView(R.id.record_next);
        record_next.setVisibility(bean.isEndingPage() ? View.VISIBLE : View.GONE);
        // Only images bound after setOnGesturesCallBack get the new callback.
        imageView.setOnGesturesCallBack(mCallBack);
        try {
            System.out.println("decode start");
            // A positive resource id takes priority; otherwise the file is decoded with the secret
            // key and the screen bounds. Any failure is logged, and the image keeps what it showed
            // before.
            if( bean.getPictureRes()> 0 ){
                imageView.setImageDrawable(getResources().getDrawable(bean.getPictureRes()));
            }else {
                imageView.setImageDrawable(ViewUtil.resizeImage(getContext(),bean.getSecretKey(),bean.getPicturePath(),mScreenW,mScreenH));
            }
            System.out.println("decode end");
        }catch (Exception e){
            logger.error("decodeBitmap",e);
        }
    }

    public void resetOldViewScale(View contentView) {
        // Null views and views without the picture image are ignored.
        if(contentView != null){
            ScaleAnimationImageView imageView = (ScaleAnimationImageView) contentView.findViewById(R.id.picture_image);
            if(imageView != null) {
                imageView.resetScale();
            }
        }
    }

    public void setOnGesturesCallBack(ScaleAnimationImageView.OnGesturesCallBack callBack) {
        mCallBack = callBack;
    }
}
