/*
 * Stays GONE and skips drawing, so it takes no space; inflate swaps it for a given view at the
 * same child index.
 */
package com.normeto.playbook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Invisible placeholder in a layout that is replaced by a view built in code. Unlike ViewStub, it
 * takes a ready view instead of a layout resource.
 */
public class ViewStubCompat extends View {

    public ViewStubCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
        setWillNotDraw(true);
    }

    /**
     * Puts view in this stub's place in the parent, with the stub's id and layout params, so it is
     * found by the stub's id afterwards. The stub must have a parent.
     */
    public View inflate(View view) {
        ViewGroup parent = (ViewGroup) getParent();
        int index = parent.indexOfChild(this);
        // Removing without a layout request is fine because addView below requests one. After this
        // the stub has no parent, so it can be inflated only once.
        parent.removeViewInLayout(this);
        view.setId(getId());
        parent.addView(view, index, getLayoutParams());
        return view;
    }
}
