package com.normeto.playbook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * a TextView with automatically font size.
 *
 */
public class FitTextView extends TextView {

    private float mRawTextSize = -1;

    public FitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public FitTextView(Context context) {
        this(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first measured text size is kept as the starting point for shrinking.
        if (mRawTextSize < 0) {
            // init rawTextSize only needed once
            mRawTextSize = getTextSize();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // If the spec size is 0, the width already measured is used.
        if (width <= 0) width = getMeasuredWidth();

        float textSize = mRawTextSize;
        // Starts again from the raw size, so a shorter text grows back.
        getPaint().setTextSize(textSize);

        final CharSequence text = getText();

        float textWidth = getPaint().measureText(text, 0, text.length());
        // Shrinks the paint by one pixel at a time until the text fits the width, or no size is
        // left to take (the paint ignores a negative size).
        while (textWidth > width && textSize > 0) {
            getPaint().setTextSize(--textSize);
            textWidth = getPaint().measureText(text, 0, text.length());
        }
        // Measures again so the size reflects the shrunken text.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


}
