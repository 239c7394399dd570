/*
 * Lists books with the same row layout, cover and status marks used in search results.
 * CommonAdapter handles the list and view holders, and renderItemView fills one row per book.
 */
package com.normeto.playbook.ui.adapter;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.normeto.playbook.R;
import com.normeto.playbook.base.CommonAdapter;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.util.ViewUtil;

import java.util.List;

public class SelectBookAdapter extends CommonAdapter<BookInfo> {

  /**
   * Light grey fill shown in the cover slot while the image loads.
   */
  private final ColorDrawable mDefaultDrawable;

  public SelectBookAdapter(View rootView, List<BookInfo> objects) {
    super(rootView.getContext(), objects, R.layout.search_item);
    mDefaultDrawable = new ColorDrawable(0xfff0f0f0);
  }


  /**
   * Runs for new and reused rows alike, so all indicators are hidden and the title colour reset
   * before the switch turns on those for the book's status. The special, nothing and title-only
   * statuses grey the title; text status shows the record mark; the three audio statuses show the
   * listen icon, with an orange or pink state icon for subscribed or private audio. Unknown
   * statuses keep the defaults.
   */
  @Override
  public void renderItemView(ViewHolder viewHolder, BookInfo bookInfo) {
    ImageView cover = viewHolder.getView(R.id.book_cover);
    TextView title = viewHolder.getView(R.id.book_title);
    ImageView listenIcon = viewHolder.getView(R.id.listen_icon);
    ImageView stateIcon = viewHolder.getView(R.id.state_icon);
    ImageView lookIcon = viewHolder.getView(R.id.look_icon);
    View canRecord = viewHolder.getView(R.id.book_can_record);

    title.setText(bookInfo.getTitle());
    ViewUtil.loadImage(getContext(), bookInfo.getCoverUrl())
            .placeholder(mDefaultDrawable)
            .error(R.drawable.book_cover_null_bg)
            .into(cover);

    stateIcon.setVisibility(View.GONE);
    listenIcon.setVisibility(View.GONE);
    canRecord.setVisibility(View.GONE);
    title.setTextColor(0xff462005);
    // The picture icon depends on getWithPictures alone, apart from the status.
    lookIcon.setVisibility(bookInfo.getWithPictures() > 0 ? View.VISIBLE : View.GONE);
    switch (bookInfo.getStatus()) {
      case BookInfo.STATUS_WITH_SPECIAL:
      case BookInfo.STATUS_WITH_NOTHING:
      case BookInfo.STATUS_WITH_TITLE:
        title.setTextColor(0xffa6a6a6);
        break;
      case BookInfo.STATUS_WITH_TEXT:
        canRecord.setVisibility(View.VISIBLE);
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
        break;
      case BookInfo.STATUS_WITH_OPEN_AUDIO:
        listenIcon.setVisibility(View.VISIBLE);
        break;
      case BookInfo.STATUS_WITH_SUBSCRIBED_AUDIO:
        listenIcon.setVisibility(View.VISIBLE);
        stateIcon.setVisibility(View.VISIBLE);
        stateIcon.setImageResource(R.drawable.ic_search_orange);
        break;
      case BookInfo.STATUS_WITH_PRIVATE_AUDIO:
        listenIcon.setVisibility(View.VISIBLE);
        stateIcon.setVisibility(View.VISIBLE);
        stateIcon.setImageResource(R.drawable.ic_search_pink);
        break;
    }
  }
}
