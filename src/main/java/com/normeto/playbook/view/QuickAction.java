/*
 * Wraps a PopupWindow around a given content view. The constructor makes it focusable, wrap-sized,
 * animated and dismissible by outside touches. show measures the content so it can be placed under
 * the anchor.
 */
package com.normeto.playbook.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup menu whose content view holds the action items. It drops down below the anchor, right
 * aligned with it, and closes on a touch outside.
 */
public class QuickAction extends PopupWindow {

    public QuickAction(Context context, int animationStyle, View contentView) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setAnimationStyle(animationStyle);
        // A background is needed for touches outside to dismiss the popup.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    public void show(View anchor) {
        View content = getContentView();
        // Measuring first gives the content's natural width before it has ever been shown, which
        // the offset needs.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The x offset aligns the popup's right edge with the anchor's. A 200px anchor and 150px
        // content give an offset of 50.
        showAsDropDown(anchor, anchor.getWidth() - content.getMeasuredWidth(), 0);
    }
}
