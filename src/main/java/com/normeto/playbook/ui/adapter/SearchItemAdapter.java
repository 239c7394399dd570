/*
 * Turns a search result into one flat list of rows for a list view, with a heading row before the
 * title matches and another before the tag matches. createSearchItems rebuilds the rows each time
 * updateSearchInfo is called. getView, getItemViewType and isEnabled all read the row at a
 * position and tell headings, which carry a title, from books, which carry a BookInfo. Book rows
 * are drawn through a CommonAdapter view holder and renderItemView, while heading rows are
 * inflated anew on each call.
 */
package com.normeto.playbook.ui.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.normeto.playbook.R;
import com.normeto.playbook.base.CommonAdapter;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.model.SearchInfo;
import com.normeto.playbook.util.Utils;
import com.normeto.playbook.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchItemAdapter extends BaseAdapter {

  public static final int TITLE_TYPE = 0;

  public static final int BOOKS_TYPE = 1;

  private final ColorDrawable mDefaultDrawable;

  private List<SearchItem> mSearchItems;

  private Context mContext;

  private LayoutInflater mInflater;

  /**
   * Screen density, used to turn the 10 dp heading gap and the 16 dp divider inset into pixels.
   */
  private float dip;

  public SearchItemAdapter(View rootView, SearchInfo searchInfo) {
    mContext = rootView.getContext();
    mDefaultDrawable = new ColorDrawable(0xfff0f0f0);
    mInflater = LayoutInflater.from(mContext);
    dip = mContext.getResources().getDisplayMetrics().density;
    updateSearchInfo(searchInfo);
  }

  /**
   * A section is added only when it has matches, and the last row of each section gets a
   * full-width divider. For two title matches and one tag match the list is heading, book, book
   * (full), heading, book (full), five rows in all.
   */
  private List<SearchItem> createSearchItems(SearchInfo searchInfo){
    List<SearchItem> items = new ArrayList<>();
    if(searchInfo.getBookSize() > 0) {
      SearchItem item = new SearchItem();
      item.title = "按书名";
      items.add(item);
      List<BookInfo> books = searchInfo.getBooks();
      for (BookInfo bookInfo : books) {
        items.add(createItem(bookInfo));
      }
      // Marks the row that ends this section so getView draws its divider edge to edge.
      items.get(items.size() - 1).isFullDivider = true;
    }

    if(searchInfo.getTagBookSize() > 0){
      SearchItem item = new SearchItem();
      item.title = "按主题";
      items.add(item);
      List<BookInfo> tagBooks = searchInfo.getTagBooks();
      for (BookInfo bookInfo : tagBooks) {
        items.add(createItem(bookInfo));
      }

      items.get(items.size() - 1).isFullDivider = true;
    }

    return items;
  }

  private SearchItem createItem(BookInfo bookInfo){
    SearchItem item = new SearchItem();
    item.bookInfo = bookInfo;
    item.isFullDivider = false;
    return item;
  }

  @Override
  public int getCount() {
    return mSearchItems != null ? mSearchItems.size() : 0;
  }

  @Override
  public SearchItem getItem(int position) {
    return mSearchItems != null ? mSearchItems.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public boolean isEnabled(int position) {
    // Only book rows can be clicked; heading rows have a non-null title and are disabled.
    return getItem(position).title == null;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    int type = getItemViewType(position);
    View view;
    SearchItem item = getItem(position);
    if(type == TITLE_TYPE){
      view = mInflater.inflate(R.layout.search_header_item, parent, false);
      View divider = view.findViewById(R.id.divider);
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
      // The first heading sits flush with the top; later headings get a 10 dp gap above their
      // divider, which is 20 px at density 2.0.
      if(position == 0){
        params.topMargin = 0;
      }else{
        params.topMargin = (int) (10 * dip);
      }
      TextView title = (TextView) view.findViewById(R.id.title);
      title.setText(item.title);
    }else {
      // The holder is given convertView, so a recycled row can arrive here still showing views
      // from an earlier book.
      CommonAdapter.ViewHolder holder =
          CommonAdapter.ViewHolder.createHolder(mInflater, R.layout.search_item, convertView, parent,
              position);
      renderItemView(holder, item.bookInfo);
      View divider = holder.getView(R.id.divider);
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
      // Inner book rows are inset 16 dp from the left (32 px at density 2.0); the last book of a
      // section runs full width.
      if(item.isFullDivider){
        params.leftMargin = 0;
      }else{
        params.leftMargin = (int) (16 * dip);
      }
      view = holder.getConvertView();
    }
    return view;
  }

  @Override
  public int getItemViewType(int position) {
    SearchItem item = getItem(position);
    // A row's type depends only on whether its title is set, matching the two types counted in
    // getViewTypeCount.
    return item.title != null?TITLE_TYPE:BOOKS_TYPE;
  }

  @Override
  public int getViewTypeCount() {
    // Headings and books, whatever the list holds when the list view takes the adapter.
    return 2;
  }

  /**
   * A null result clears the list so getCount returns 0; either way the list view is told to
   * redraw.
   */
  public void updateSearchInfo(SearchInfo searchInfo){
    if(searchInfo == null){
      mSearchItems = null;
    }else{
      mSearchItems = createSearchItems(searchInfo);
    }
    notifyDataSetChanged();
  }

  public Context getContext(){
    return mContext;
  }

  /**
   * Every indicator is hidden and the title given its default colour first, so a recycled row
   * shows only what this book's status turns on. A status outside the listed cases keeps those
   * defaults.
   */
  public void renderItemView(CommonAdapter.ViewHolder viewHolder, BookInfo bookInfo){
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

    TextView timeTip = viewHolder.getView(R.id.time_tip);
    // The duration label shows only for a positive duration, formatted by Utils.getFormatTime;
    // otherwise it is hidden.
    if(bookInfo.getDuration() > 0) {
      timeTip.setText(Utils.getFormatTime(bookInfo.getDuration()));
      timeTip.setVisibility(View.VISIBLE);
    }else{
      timeTip.setVisibility(View.GONE);
    }
  }

  /**
   * One list row, filled by createSearchItems either as a heading with title set or as a book with
   * bookInfo set.
   */
  public static class SearchItem {

    public BookInfo bookInfo;

    public String title;

    /**
     * True for the last row of a section, whose divider has no left inset.
     */
    boolean isFullDivider;

  }
}
