/*
 * Looks up the clipboard service once, at construction; each setClipboardText replaces the primary
 * clip with the text under a null label.
 */
package com.normeto.playbook.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts plain text on the system clipboard.
 */
public class ClipboardUtil {

    private ClipboardManager mClipboard;

    public ClipboardUtil(Context context) {
        mClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public void setClipboardText(String text) {
        mClipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }
}
