/*
 * Lists offline books with a title, a cover and a look icon. Covers load through
 * ViewUtil.loadImage with a grey placeholder and fall back to a drawable on error.
 */
package com.normeto.playbook.ui.adapter;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.normeto.playbook.R;
import com.normeto.playbook.base.CommonAdapter;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.util.ViewUtil;

import java.util.List;

/**
 * Book List Item Adapter
 */
public class OffLineBookAdapter extends CommonAdapter<BookInfo> {

    /**
     * A light-grey placeholder, created once and shown while a cover loads.
     */
    private final ColorDrawable mDefaultDrawable = new ColorDrawable(0xfff0f0f0);

    public OffLineBookAdapter(View rootView, List<BookInfo> objects) {
        super(rootView.getContext(), objects, R.layout.offline_item);
    }

    @Override
    public void renderItemView(ViewHolder holder, BookInfo book) {
        ImageView cover = holder.getView(R.id.book_cover);
        TextView title = holder.getView(R.id.book_title);
        ImageView lookIcon = holder.getView(R.id.look_icon);
        title.setText(book.getTitle());
        ViewUtil.loadImage(getContext(), book.getCoverUrl())
                .placeholder(mDefaultDrawable)
                .error(R.drawable.book_cover_null_bg)
                .into(cover);
        // Shown only for books with a positive picture count. It is hidden otherwise, so reused
        // rows never keep it from an earlier book.
        lookIcon.setVisibility(book.getWithPictures() > 0 ? View.VISIBLE : View.GONE);
    }
}
