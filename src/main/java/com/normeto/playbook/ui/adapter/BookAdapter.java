/*
 * Binds BookInfo items into grid cells of a RecyclerView. Each cell shows a title, a status badge
 * and a cover loaded through ViewUtil.loadImage. setBooks replaces the data through the base
 * adapter's updateItems.
 */
package com.normeto.playbook.ui.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.normeto.playbook.R;
import com.normeto.playbook.base.BaseRecyclerAdapter;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.util.ViewUtil;

import java.util.List;

/**
 * Play Book Adapter
 */
public class BookAdapter extends BaseRecyclerAdapter<BookInfo> {


    /**
     * A light-grey placeholder, created once and shown while a cover loads.
     */
    private final ColorDrawable mDefaultDrawable = new ColorDrawable(0xfff0f0f0);

    public BookAdapter(Context context, List<BookInfo> objects) {
        super(context, objects, R.layout.grid_book_item);
    }

    public void setBooks(List<BookInfo> books) {
        updateItems(books);
    }

    @Override
    public void renderItemView(ViewHolder holder, BookInfo book) {
        ImageView image = holder.getView(R.id.book_image);
        TextView name = holder.getView(R.id.book_name);
        ImageView tag = holder.getView(R.id.book_status_tag);

        // An empty or null title falls back to a localized placeholder string.
        if (TextUtils.isEmpty(book.getTitle())) {
            name.setText(getResources().getString(R.string.making_unknown_book_title));
        } else {
            name.setText(book.getTitle());
        }

        int status = book.getStatus();
        // The badge is hidden first because holders are reused. Only the two audio statuses show a
        // badge, each with its own icon; any other status leaves it hidden.
        tag.setVisibility(View.GONE);
        switch (status) {
            case BookInfo.STATUS_WITH_SUBSCRIBED_AUDIO:
                tag.setVisibility(View.VISIBLE);
                tag.setImageResource(R.drawable.ic_home_orange);
                break;
            case BookInfo.STATUS_WITH_PRIVATE_AUDIO:
                tag.setVisibility(View.VISIBLE);
                tag.setImageResource(R.drawable.ic_home_pink);
                break;
        }
        // Stores the bound book on the row view so it can be read back from the view, for example
        // in a click handler.
        holder.itemView.setTag(book);

        // A cover that fails to load shows the book_cover_null_bg drawable instead.
        ViewUtil.loadImage(getContext(), book.getCoverUrl())
                .placeholder(mDefaultDrawable)
                .error(R.drawable.book_cover_null_bg)
                .into(image);
    }
}
