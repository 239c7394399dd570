/*
 * Passes every text set on this TextView through TextLineUtils.getSummaryText, configured with the
 * ellipsis character, before it is displayed.
 */
package com.normeto.playbook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.normeto.playbook.util.TextLineUtils;

public class RecordTextLayout extends TextView {
    private TextLineUtils textLineUtils;
    private static final char ELLIPSIS = '\u2026';

    public RecordTextLayout(Context context) {
        super(context);
    }

    public RecordTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordTextLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The helper is created lazily because the superclass constructor can call setText before
        // this class's fields are initialised.
        if (textLineUtils == null)
            textLineUtils = new TextLineUtils.Builder().ellipsis(ELLIPSIS).build();
        super.setText(textLineUtils.getSummaryText(text), type);
    }
}
