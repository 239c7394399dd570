/*
 * Shows a non-cancelable dialog with a single tip line for download progress. Call show first,
 * which resets the tip to the plain downloading text, then call updateProgress with each new
 * value, and call dismiss when the download ends.
 */
package com.normeto.playbook.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.normeto.playbook.R;

public class PopupBgMusicDownload {

    private Dialog mDialog;
    protected TextView mTip;
    private Context mContext;

    public PopupBgMusicDownload(Context context) {
        mContext = context;
        mDialog = new Dialog(context, R.style.nullBgDialog);
        // The back key cannot close this dialog, so dismiss is the only way it goes away.
        mDialog.setCancelable(false);
        mDialog.setContentView(R.layout.bg_music_download_popup);
        mTip = (TextView) mDialog.findViewById(R.id.popup_text_tip);
    }

    public void show() {
        mDialog.show();
        mTip.setText(R.string.downloading);
    }

    /**
     * The progress value is substituted into the downloading_format string resource.
     */
    public void updateProgress(int progress) {
        mTip.setText(mContext.getString(R.string.downloading_format,progress));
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
