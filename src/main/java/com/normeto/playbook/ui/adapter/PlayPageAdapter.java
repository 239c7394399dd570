/*
 * Binds a list of PlayPage items to pager pages for a book. When the adapter is built or given new
 * items, checkPage records whether the first item is an intro page and the last an end page.
 * renderItemView uses those two flags to number the content pages. Each page also gets a level
 * badge and a circular store logo through updateStatus. Both views carry a tip string as their
 * tag, and onClick, registered on both, turns that tag into a toast through the fragment.
 */
package com.normeto.playbook.ui.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.normeto.playbook.R;
import com.normeto.playbook.base.BasePagerAdapter;
import com.normeto.playbook.base.CommonAdapter;
import com.normeto.playbook.model.AudioInfo;
import com.normeto.playbook.player.PlayPage;
import com.normeto.playbook.ui.fragment.PlayFragment;
import com.normeto.playbook.util.CircleTransform;
import com.normeto.playbook.util.ViewUtil;

import java.util.List;

public class PlayPageAdapter extends BasePagerAdapter<PlayPage> implements View.OnClickListener {

    private PlayFragment mFragment;
    private String mBookName;

    /**
     * 是否有引导页
     */
    private int mHaveIntroPage;

    /**
     * 是否有结束页
     */
    private int mHaveEndPage;

    public PlayPageAdapter(PlayFragment fragment, String bookName, List<PlayPage> beans) {
        super(fragment.getContext(), beans, R.layout.play_page_item);
        mFragment = fragment;
        mBookName = bookName;
        checkPage(beans);
    }

    /**
     * The flags hold 0 or 1 so they can be added and subtracted directly in the page arithmetic. A
     * null or empty list leaves both flags as they were.
     */
    private void checkPage(List<PlayPage> beans) {
        if(beans != null && beans.size() > 0 ) {
            mHaveIntroPage = beans.get(0).isIntroPage() ? 1 : 0;
            mHaveEndPage = beans.get(beans.size()-1).isEndPage() ? 1: 0;
        }
    }

    @Override
    public void updateItems(List<PlayPage> items) {
        // The base list is replaced first, then the flags are recomputed from the new first and
        // last items.
        super.updateItems(items);
        checkPage(items);
    }

    @Override
    public void renderItemView(CommonAdapter.ViewHolder holder, PlayPage bean) {
        FrameLayout contentLayout = holder.getView(R.id.content_layout);
        TextView pagerTip = holder.getView(R.id.pager_tip);
        if(bean.isEndPage()) {
            // The end page replaces the whole content area with the end layout, so the old
            // children are cleared before inflating into it.
            contentLayout.removeAllViews();
            mInflater.inflate(R.layout.play_page_end_content, contentLayout, true);
            pagerTip.setText("封底");
        } else {
            String text;
            if(bean.isIntroPage()) {
                text = "封面";
            } else {
                // Content pages count from 1 either way. With an intro page, position 1 gives 1 +
                // (1 - 1) = 1; without one, position 0 gives 0 + (1 - 0) = 1. With 10 items, an
                // intro page and an end page, the total is 10 - 1 - 1 = 8.
                int pageNum = holder.getPosition() + (1 - mHaveIntroPage);
                int pageCount = getCount() - mHaveIntroPage - mHaveEndPage;
                text = String.format("第%d页 · 共%d页", pageNum,pageCount);
            }
            pagerTip.setText(text);
            TextView bookName = holder.getView(R.id.book_name);
            bookName.setText(String.format("《%s》", mBookName));
        }
        updateStatus(holder,bean);
        View playTimeLayout = holder.getView(R.id.play_time_layout);
        playTimeLayout.setTag(holder.getPosition());
    }

    private void updateStatus(CommonAdapter.ViewHolder holder,PlayPage bean) {
        ImageView statusTag = holder.getView(R.id.status_tag);
        ImageView storeLogo = holder.getView(R.id.store_logo);
        String storeLogoUrl;
        // 0: 私有, 1: VIP, 2: 公开
        switch (bean.getLevel()) {
            case AudioInfo.LEVEL_PRIVATE:
                statusTag.setVisibility(View.VISIBLE);
                statusTag.setImageResource(R.drawable.ic_play_pink);
                String private_tip = getContext().getString(R.string.play_book_private);
                statusTag.setTag(private_tip );
                storeLogo.setTag(private_tip);
                break;
            case AudioInfo.LEVEL_VIP:
                statusTag.setVisibility(View.VISIBLE);
                statusTag.setImageResource(R.drawable.ic_play_orange);
                String vip_tip =  getContext().getString(R.string.play_book_vip);
                statusTag.setTag(vip_tip );
                storeLogo.setTag(vip_tip);
                break;
            case AudioInfo.LEVEL_PUBLIC:
                statusTag.setVisibility(View.GONE);
                String public_tip = getContext().getString(R.string.play_book_public);
                statusTag.setTag(public_tip );
                storeLogo.setTag(public_tip);
                break;
        }
        storeLogoUrl = bean.getHeaderUrl();
        ViewUtil.loadImage(getContext(), storeLogoUrl)
                .placeholder(R.drawable.ic_user_small)
                .transform(new CircleTransform())
                .into(storeLogo);
        statusTag.setOnClickListener(this);
        storeLogo.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String tip_msg = (String)v.getTag();
        if(tip_msg != null) {
            mFragment.showToast(getContext().getString(R.string.play_book_status_tip_f,tip_msg));
        }
    }
}
