/*
 * Lists play history rows with the book title and the play time, formatting the time from Unix
 * seconds into a date-and-time string.
 */
package com.normeto.playbook.ui.adapter;

import android.content.Context;
import android.widget.TextView;

import com.normeto.playbook.R;
import com.normeto.playbook.base.CommonAdapter;
import com.normeto.playbook.model.PlayHistory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * User Play History Adapter
 */
public class PlayHistoryItemAdapter extends CommonAdapter<PlayHistory> {


    /**
     * Four spaces separate the date from the time.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd    HH:mm", Locale.CHINESE);

    public PlayHistoryItemAdapter(Context context, List<PlayHistory> histories) {
        super(context, histories, R.layout.user_play_history_item);
    }

    @Override
    public void renderItemView(ViewHolder holder, final PlayHistory readDetail) {
        TextView bookName = holder.getView(R.id.book_title);
        TextView readDate = holder.getView(R.id.read_date);

        bookName.setText(readDetail.getBookTitle());
        readDate.setText(getPlayedFormat(readDetail.getPlayAt()));
    }

    private String getPlayedFormat(int playAtSec) {
        // Widened to long before multiplying, because a seconds value such as 1,700,000,000 times
        // 1000 would overflow int.
        long playAtMSec = ((long) playAtSec) * 1000;

        return mFormat.format(new Date(playAtMSec));
    }
}
