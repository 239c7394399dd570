/*
 * Fills each record_manager_item row from a RecordBook: the title, the background-music tag, a
 * state line and the cover image. The isShowPlayNum flag picks what the state line shows: either a
 * play count or a run of status labels. updateItems can switch that mode when it replaces the
 * data. Covers load through Picasso, with a placeholder while loading and a default image for a
 * missing or failed cover.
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

public class RecordItemAdapter extends CommonAdapter<RecordBook> {

	/**
	 * Solid-colour placeholder that Picasso shows while a cover is still loading.
	 */
	private final ColorDrawable mDefaultDrawable = new ColorDrawable(0xfff0f0f0);
    /**
     * Field initializers run after the CommonAdapter constructor returns, so getContext() here is
     * called only once the superclass is built.
     */
    private final Drawable mFinishedDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_list_finish);
	private boolean isShowPlayNum;

	public RecordItemAdapter(Context context, List<RecordBook> datas, boolean isShowPlayNum) {
		super(context, datas, R.layout.record_manager_item);
		this.isShowPlayNum = isShowPlayNum;
	}

	@Override
	public void renderItemView(ViewHolder holder, RecordBook recordBook) {
		ImageView cover = holder.getView(R.id.book_cover);
		TextView title = holder.getView(R.id.book_title);
		TextView state = holder.getView(R.id.record_state);
		ImageView bgTag = holder.getView(R.id.bgm_tag);

		title.setText(recordBook.getBookName());
		bgTag.setVisibility(recordBook.isHasBgMusic() ? View.VISIBLE : View.GONE);

		// Clears any icon left over from a recycled row. Only the status branch sets one again,
		// and only when its text is empty.
		state.setCompoundDrawables(null, null, null, null);

		if (isShowPlayNum) {
			int playNum = recordBook.getPlayNum();
			// For example, a playNum of 3 gives the formatted count in red. Zero or a negative
			// value gives the never-played string in grey.
			if (playNum > 0) {
				state.setText(getResources().getString(R.string.store_owner_record_state_play_count_f, recordBook.getPlayNum()));
				state.setTextColor(ContextCompat.getColor(getContext(), R.color.text_red_color));
			} else {
				state.setText(R.string.store_owner_record_state_play_never);
				state.setTextColor(ContextCompat.getColor(getContext(), R.color.text_grey_color));
			}
		} else {
			String stateText = "";

			if (!recordBook.isFinished()) {
				String unfinished = getResources().getString(R.string.store_owner_record_state_unfinished);
				stateText += unfinished + "  ";
			}

			if (recordBook.isLackPage()) {
				String lackPage = getResources().getString(R.string.store_owner_record_state_lack);
				stateText += lackPage + "  ";
			}

			if (recordBook.isFinished() && !recordBook.isReleased()) {
				String abandon = getResources().getString(R.string.store_owner_record_state_abandon_list);
				stateText += abandon + "  ";
			}

			if (recordBook.isHasDraft()) {
				String draft = getResources().getString(R.string.store_owner_record_state_draft);
				stateText += draft;
			}

			state.setText(stateText);
			state.setTextColor(ContextCompat.getColor(getContext(), R.color.text_red_color));
			// Empty text means the book is finished, released, has no missing page and has no
			// draft. The row then shows the finish icon in place of any label.
			if (TextUtils.isEmpty(stateText)) {
				state.setCompoundDrawablesWithIntrinsicBounds(mFinishedDrawable, null, null, null);
			}
		}

		// A null or empty cover path uses the default image straight away and skips Picasso.
		if (TextUtils.isEmpty(recordBook.getBookCover())) {
			cover.setImageResource(R.drawable.book_cover_null_bg);
		} else {
			Picasso.with(getContext())
					.load(recordBook.getBookCover())
					.placeholder(mDefaultDrawable)
					.error(R.drawable.book_cover_null_bg)
					.into(cover);
		}
	}

	/**
	 * The flag is set before delegating, so any re-render started by the superclass already uses
	 * the new mode.
	 */
	public void updateItems(List<RecordBook> books, boolean isShowPlayNum) {
		this.isShowPlayNum = isShowPlayNum;
		super.updateItems(books);
	}
}
