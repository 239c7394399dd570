/*
 * Lists favorite books in rows that can be swiped open to reveal a delete control. Each render
 * resets the reused row to closed and attaches a listener that closes whichever row was opened
 * before. It also tags the row and delete views with the book. The adapter handles both clicks
 * itself and reports them to FavorBookCallBack, telling them apart by the class of the clicked
 * view.
 */
package com.normeto.playbook.ui.adapter;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.normeto.playbook.R;
import com.normeto.playbook.base.CommonAdapter;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.util.ViewUtil;
import com.normeto.playbook.view.SwipeRevealLayout;

import java.util.List;

/**
 * Favor Book List Item Adapter
 */
public class FavorBookAdapter extends CommonAdapter<BookInfo> implements View.OnClickListener {

    private final FavorBookCallBack mCallBack;

    private final ColorDrawable mDefaultDrawable = new ColorDrawable(0xfff0f0f0);
    private final float dip;
    /**
     * The row most recently swiped open. All row listeners share it, so at most one row stays open
     * at a time.
     */
    private SwipeRevealLayout mOldSwipeLayout;

    public FavorBookAdapter(View rootView, List<BookInfo> objects, FavorBookCallBack callBack) {
        super(rootView.getContext(), objects, R.layout.favor_item);
        mCallBack = callBack;
        // Screen density, used to convert the divider's 16dp indent to pixels.
        dip = getResources().getDisplayMetrics().density;
    }

    @Override
    public void renderItemView(ViewHolder holder, BookInfo book) {
        ImageView cover = holder.getView(R.id.book_cover);
        TextView title = holder.getView(R.id.book_title);
        ImageView lookIcon = holder.getView(R.id.look_icon);
        View delete = holder.getView(R.id.delete_layout);
        SwipeRevealLayout swipeLayout = holder.getView(R.id.swipe_layout);

        // A reused row may still be open from its previous book. Closing it without animation
        // shows it closed at once.
        if (swipeLayout.isOpened()) {
            swipeLayout.close(false);
        }
        swipeLayout.setSwipeListener(new SwipeRevealLayout.SimpleSwipeListener() {
            @Override
            public void onOpened(SwipeRevealLayout view) {
                // Closes the earlier open row with animation, then remembers the newly opened one.
                if (mOldSwipeLayout != null && mOldSwipeLayout.isOpened()) {
                    mOldSwipeLayout.close(true);
                }
                mOldSwipeLayout = view;
            }
        });

        View itemLayout = holder.getView(R.id.item_layout);
        itemLayout.setTag(book);
        itemLayout.setOnClickListener(this);
        delete.setTag(book);
        delete.setOnClickListener(this);
        title.setText(book.getTitle());
        ViewUtil.loadImage(getContext(), book.getCoverUrl())
                .placeholder(mDefaultDrawable)
                .error(R.drawable.book_cover_null_bg)
                .into(cover);
        // The look icon appears only when the book has a positive picture count.
        lookIcon.setVisibility(book.getWithPictures() > 0 ? View.VISIBLE : View.GONE);
        View divider = holder.getView(R.id.divider);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
        // The last row's divider spans the full width. Other dividers are indented 16dp, for
        // example 32 px at density 2.0.
        if (holder.getPosition() == getCount() - 1) {
            params.leftMargin = 0;
        } else {
            params.leftMargin = (int) (16 * dip);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored when there is no callback or the view carries no book.
        if (mCallBack != null) {
            BookInfo bookInfo = (BookInfo) v.getTag();

            if (bookInfo != null) {
                // Dispatch depends on the view's class: a TextView click is a delete and anything
                // else is an open. So the delete view must be a TextView and the item layout must
                // not be.
                if (v instanceof TextView) {
                    mCallBack.onDeleteFavorBook(bookInfo);
                } else {
                    mCallBack.onFavorBookClicked(bookInfo);
                }
            }
        }
    }

    public interface FavorBookCallBack {
        void onFavorBookClicked(BookInfo bookInfo);
        void onDeleteFavorBook(BookInfo bookInfo);
    }
}
