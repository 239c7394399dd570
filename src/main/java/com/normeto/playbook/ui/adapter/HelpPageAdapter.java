/*
 * Shows a fixed sequence of three help pages in a pager, each pairing an image with a text
 * resource. Items are Void because the content comes from two parallel arrays indexed by page
 * position. Only the last page shows a continue button, which runs the supplied callback.
 */
package com.normeto.playbook.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.normeto.playbook.R;
import com.normeto.playbook.base.BasePagerAdapter;
import com.normeto.playbook.base.CommonAdapter;

/**
 * HelpPageAdapter
 */
public class HelpPageAdapter extends BasePagerAdapter<Void> {

    /**
     * Must be the same length as texts, because getCount reads this array's length and both are
     * indexed by the same position.
     */
    private int[] images = new int[]{R.drawable.record_help_img_1,
            R.drawable.record_help_img_2, R.drawable.record_help_img_3};

    private int[] texts = new int[]{R.string.store_owner_record_help1,
            R.string.store_owner_record_help2, R.string.store_owner_record_help3};

    private Runnable mOnContinue;

    public HelpPageAdapter(Context context, Runnable onContinue) {
        super(context, null, R.layout.record_help_page_item);
        mInflater = LayoutInflater.from(context);
        mOnContinue = onContinue;
    }

    @Override
    public int getCount() {
        // Overrides the base count, since the base adapter was given no item list.
        return images.length;
    }

    @Override
    public void renderItemView(CommonAdapter.ViewHolder holder, Void item) {
        ImageView image = holder.getView(R.id.help_image);
        TextView text = holder.getView(R.id.help_text);
        View btn = holder.getView(R.id.do_continue);

        int position = holder.getPosition();

        image.setImageResource(images[position]);
        text.setText(texts[position]);

        // Only the final page (position 2 with three images) shows the button; earlier pages hide
        // it.
        if (position == getCount() - 1) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null callback the button does nothing.
                    if (mOnContinue != null) {
                        mOnContinue.run();
                    }
                }
            });
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }
    }
}
