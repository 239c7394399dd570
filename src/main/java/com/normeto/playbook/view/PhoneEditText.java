/*
 * Keeps a phone number field in a spaced 3-4-4 layout by rewriting its own text after every edit.
 * The watcher strips non-digits, reformats, and writes the result back when it differs. That write
 * runs the watcher once more with text that already matches.
 */
package com.normeto.playbook.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.normeto.playbook.util.CallBack;

/**
 * Phone number field that shows up to 11 digits spaced 3-4-4, e.g. "138 0013 8000" (13
 * characters). getTextValue returns the digits without spaces.
 */
public class PhoneEditText extends EditText implements TextWatcher {

    /**
     * Longer input is cut to this many digits.
     */
    private static final int MAX_DIGITS = 11;

    private CallBack<Editable> mAfterChangedCallBack;

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_PHONE);
        addTextChangedListener(this);
    }

    /**
     * The callback gets the formatted text after every change.
     */
    public void setAfterChangedCallBack(CallBack<Editable> callBack) {
        mAfterChangedCallBack = callBack;
    }

    public String getTextValue() {
        // Drops every character that is not a digit, including the spaces that format adds.
        return getText().toString().replaceAll("\\D", "");
    }

    private static String format(String digits) {
        StringBuilder text = new StringBuilder(digits.length() > MAX_DIGITS ? digits.substring(0, MAX_DIGITS) : digits);
        // The first space goes after the third digit. The second goes at index 8, which counts the
        // first space and so falls after the seventh digit. "13800138000" becomes "138 00138000"
        // and then "138 0013 8000".
        if (text.length() > 3) {
            text.insert(3, ' ');
        }
        if (text.length() > 8) {
            text.insert(8, ' ');
        }
        return text.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Unformatted input is replaced by its formatted form, which calls this again; the callback runs
     * only for formatted text. The cursor moves to the end.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String text = format(getTextValue());
        if (!text.equals(s.toString())) {
            setText(text);
            // An edit in the middle of the number therefore leaves the cursor after the last
            // digit.
            setSelection(text.length());
        } else if (mAfterChangedCallBack != null) {
            mAfterChangedCallBack.doCallBack(s);
        }
    }
}
