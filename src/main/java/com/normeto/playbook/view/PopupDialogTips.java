/*
 * Uses the same non-cancelable dialog and layout as the download popup, but the caller supplies
 * every tip as a ready string: show sets the first text, updateProgress replaces it, and dismiss
 * closes the dialog.
 */
package com.normeto.playbook.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.normeto.playbook.R;

public class PopupDialogTips {

    private Dialog mDialog;
    protected TextView mTip;

    public PopupDialogTips(Context context) {
        mDialog = new Dialog(context, R.style.nullBgDialog);
        mDialog.setCancelable(false);
        mDialog.setContentView(R.layout.bg_music_download_popup);
        mTip = (TextView) mDialog.findViewById(R.id.popup_text_tip);
    }

    public void show(String tips) {
        mDialog.show();
        mTip.setText(tips);
    }

    /**
     * Replaces the whole tip text as given; no formatting is applied.
     */
    public void updateProgress(String progress) {
        mTip.setText(progress);
    }

    public boolean isShowing(){
        return null != mDialog && mDialog.isShowing();
    }

    public void dismiss(){
        if (null != mDialog){
            mDialog.dismiss();
        }
    }
}
