/*
 * Renders a RecordBook list as rows with a title, a cover, a background-music tag and a state
 * line. The state line has two modes, chosen by isShowPlayNum: a play count, or a list of status
 * labels. updateItems can switch the mode together with the data. The finished icon and the cover
 * placeholder are built once per adapter and shared by every row.
 */
package com.normeto.playbook.ui.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.normeto.playbook.R;
import com.normeto.playbook.base.CommonAdapter;
import com.normeto.playbook.model.RecordBook;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RecordBookAdapter extends CommonAdapter<RecordBook> {

    //默认背景
    private final ColorDrawable mDefaultDrawable = new ColorDrawable(0xfff0f0f0);
    //完成的标识
    private final Drawable mFinishedDrawable;

    private boolean isShowPlayNum;

    public RecordBookAdapter(Context context, List<RecordBook> beans, boolean isShowPlayNum) {
        super(context, beans, R.layout.record_manager_item);
        this.isShowPlayNum = isShowPlayNum;
        mFinishedDrawable = ContextCompat.getDrawable(context,R.drawable.ic_list_finish);
    }

    @Override
    public void renderItemView(CommonAdapter.ViewHolder holder, RecordBook bean) {
        ImageView bookCover = holder.getView(R.id.book_cover);
        TextView bookTitle = holder.getView(R.id.book_title);
        TextView recordState = holder.getView(R.id.record_state);
        ImageView bgmTag = holder.getView(R.id.bgm_tag);
        bookTitle.setText(bean.getBookName());
        bgmTag.setVisibility( bean.isHasBgMusic() ? View.VISIBLE : View.GONE);
        // Rows are recycled, so an icon left from an earlier binding is cleared before the mode
        // decides whether to set it again.
        recordState.setCompoundDrawables(null, null, null, null);
        if(isShowPlayNum) {
            int count = bean.getPlayNum();
            // A count of 0 or less shows the never-played text in grey; any positive count is
            // formatted into the red count text.
            if(count > 0){
                recordState.setText(getResources().getString(R.string.store_owner_record_state_play_count_f, bean.getPlayNum()));
                recordState.setTextColor(ContextCompat.getColor(getContext(),R.color.text_red_color));
            }else {
                recordState.setText(R.string.store_owner_record_state_play_never);
                recordState.setTextColor(ContextCompat.getColor(getContext(),R.color.text_grey_color));
            }
        }else {
            // Labels are joined with two spaces. An unfinished book gets the unfinished label, and
            // a finished but unreleased one gets the abandon label, so at most one of those two
            // appears. Missing pages and a draft add their own labels. For example, an unfinished
            // book with a draft shows the unfinished label, two spaces, then the draft label.
            String state = "";
            if (!bean.isFinished()) {
                String finishedState = getResources().getString(R.string.store_owner_record_state_unfinished);
                state = state + finishedState + "  ";
            }
            if (bean.isLackPage()) {
                String lackRecord = getResources().getString(R.string.store_owner_record_state_lack);
                state = state + lackRecord + "  ";

            }
            if (bean.isFinished() && !bean.isReleased()) {
                String abandon = getResources().getString(R.string.store_owner_record_state_abandon_list);
                state = state + abandon + "  ";
            }
            if (bean.isHasDraft()) {
                String draft = getResources().getString(R.string.store_owner_record_state_draft);
                state = state + draft;
            }

            recordState.setText(state);
            recordState.setTextColor(ContextCompat.getColor(getContext(),R.color.text_red_color));
            // Only a finished, released book with no missing pages and no draft gives an empty
            // string, which shows the finished icon instead of text.
            if (TextUtils.isEmpty(state)) {
                recordState.setCompoundDrawablesWithIntrinsicBounds(mFinishedDrawable, null, null, null);
            }
        }
        // An empty cover path shows the null-cover image at once. Otherwise the default colour
        // shows while loading, and the null-cover image shows on error.
        if(TextUtils.isEmpty(bean.getBookCover())){
            bookCover.setImageResource(R.drawable.book_cover_null_bg);
        }else {
            Picasso.with(getContext()).load(bean.getBookCover()).placeholder(mDefaultDrawable).error(R.drawable.book_cover_null_bg).into(bookCover);
        }
    }

    public void updateItems(List<RecordBook> items, boolean isShowPlayNum) {
        this.isShowPlayNum = isShowPlayNum;
        super.updateItems(items);
    }
}
