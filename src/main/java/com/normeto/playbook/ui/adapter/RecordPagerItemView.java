/*
 * Scrollable view for one recording page: the page text plus one RecordItemView row per recording.
 * renderView rebuilds the rows from a RecordPage, and addRecordItemView appends one row.
 * removeRecordItemView drops the row tagged with a given RecordItem, and updateRecordState toggles
 * the empty tip from a count. The listener passed in is handed to every row, and findNextPlayItem
 * steps from one row to the row after it.
 */
package com.normeto.playbook.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.normeto.playbook.R;
import com.normeto.playbook.model.RecordItem;
import com.normeto.playbook.model.RecordPage;

import java.util.List;

public class RecordPagerItemView extends ScrollView{

    @InjectView(R.id.pager_text)
    TextView pageText;

    @InjectView(R.id.can_empty_tip)
    View canEmptyTip;

    @InjectView(R.id.list_empty_tip)
    View listEmptyTip;

    @InjectView(R.id.record_list)
    ViewGroup recordList;

    private LayoutInflater mInflater;
    private OnRecordItemListener mListener;

    public RecordPagerItemView(Context context) {
        this(context, LayoutInflater.from(context), null);
    }

    public RecordPagerItemView(Context context, LayoutInflater inflater, OnRecordItemListener listener) {
        super(context);
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setBackgroundResource(R.drawable.play_pager_bg);
        mInflater = inflater;
        inflater.inflate(R.layout.recorder_pager_item, this, true);
        // Injection looks up ids in the layout inflated just above, so it has to come after the
        // inflate.
        ButterKnife.inject(this, this);
        setOnRecordItemListener(listener);
    }

    public void setOnRecordItemListener(OnRecordItemListener listener) {
        mListener = listener;
    }

    public void renderView(RecordPage recordPage) {
        // Intro and ending pages centre their text and show canEmptyTip; other pages align the
        // text left and hide it.
        if (recordPage.isIntroPage()||recordPage.isEndingPage()) {
            pageText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            canEmptyTip.setVisibility(VISIBLE);
        }else {
            pageText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            canEmptyTip.setVisibility(GONE);
        }
        pageText.setText(recordPage.getPageText());
        // A reused view drops the rows of the page it showed before.
        recordList.removeAllViews();
        // The empty tip is shown first, and any added row hides it again, so a page with no items
        // keeps it visible.
        listEmptyTip.setVisibility(VISIBLE);
        List<RecordItem> recordItems = recordPage.getRecordItems();
        if (recordItems != null && recordItems.size() > 0) {
            for (RecordItem recordItem : recordItems) {
                addRecordItemView(recordItem,false);
            }
        }
        setTag(recordPage);
    }

    public void addRecordItemView(RecordItem recordItem) {
        addRecordItemView(recordItem, true);
    }

    /**
     * Rows added by renderView do not scroll; a row added through the public overload does. The
     * index is the row count before adding, so the first row gets 1.
     */
    private void addRecordItemView(RecordItem recordItem, boolean isSmoothScroll) {
        recordList.setVisibility(VISIBLE);
        listEmptyTip.setVisibility(GONE);
        RecordItemView recordItemView = new RecordItemView(getContext(), mInflater);
        recordItemView.setRecordItem(recordItem);
        recordItemView.setTag(recordItem);
        recordItemView.setOnRecordClickListener(mListener);
        recordItemView.setRecordIndex(recordList.getChildCount() + 1);
        recordList.addView(recordItemView);
        if (isSmoothScroll) {
            // The scroll is posted so it runs after the new row has been laid out and the content
            // height includes it.
            post(new Runnable() {
                @Override
                public void run() {
                    fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    public void removeRecordItemView(RecordItem recordItem) {
        // Rows are matched by the RecordItem set as their tag; when no row matches, nothing
        // changes.
        View view = recordList.findViewWithTag(recordItem);
        if(view != null) {
            recordList.removeView(view);
        }
    }

    public void updateRecordState(int recordCount) {
        // A count of 0 or less shows the tip and also removes every row.
        if(recordCount>0){
            listEmptyTip.setVisibility(GONE);
        }else {
            listEmptyTip.setVisibility(VISIBLE);
            recordList.removeAllViews();
        }
    }

    /**
     * 返回下一个录音条目，必要时滚动使其可见；没有下一条时返回 null
     */
    public RecordItemView findNextPlayItem(RecordItemView playItem ) {
        if( playItem != null ){
            int index = recordList.indexOfChild(playItem);
            if(index >= 0 && index < recordList.getChildCount()-1){
                RecordItemView nextItem = (RecordItemView) recordList.getChildAt(index+1);
                // Example: with the list top at 100, a row bottom of 900 and a scroll of 200,
                // itemBottom is 800. If this view's bottom is 700, it scrolls by 100.
                int itemBottom = recordList.getTop() + nextItem.getBottom() - getScrollY();
                int parentBottom = getBottom();
                if(itemBottom > parentBottom){
                    smoothScrollBy(0,itemBottom - parentBottom);
                }
                return nextItem;
            }
        }
        return null;
    }

    public static interface OnRecordItemListener {
        public void onItemClicked(RecordItem recordItem, RecordItemView recordItemView);

        public void onDeleteClicked(RecordItem recordItem);
    }
}
