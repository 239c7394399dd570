/*
 * Provides a popup window for recording that takes no input and lays over a parent view. It shows
 * volume level images while recording, a warning state with those images hidden, and a
 * minutes:seconds countdown. The constructor inflates the layout and binds its views through
 * ButterKnife before setting them as content, so every later method relies on those fields being
 * set. Call show each time the popup appears, because it restores the visibility, text, colour and
 * icon that showWarning and updateCountDownTime change.
 */
package com.normeto.playbook.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.normeto.playbook.R;

public class PopupRecorder extends PopupWindow{

    @InjectView(R.id.popup_text_tip)
    protected TextView mTip;
    @InjectView(R.id.record_tip_icon)
    protected ImageView mTipIcon;
    @InjectView(R.id.record_volume_left)
    protected ImageView mLeftVolume;
    @InjectView(R.id.record_volume_right)
    protected ImageView mRightVolume;

    public PopupRecorder(Context context){
        // Window flags can be set before any content exists. The popup neither receives touches
        // nor takes focus, so input stays with the views beneath it.
        initWindow();
        View v = LayoutInflater.from(context).inflate(R.layout.record_popup_view, null);
        ButterKnife.inject(this, v);
        setContentView(v);
    }

    private void initWindow(){
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setTouchable(false);
        setFocusable(false);
        setOutsideTouchable(false);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void show(View parent){
        View v = getContentView();
        // The view is measured with UNSPECIFIED so its wrap-content width is known before the
        // window is attached. For example, a 1080 px wide parent and a 400 px popup give an
        // xOffset of 340.
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int xOffset = (parent.getWidth() - v.getMeasuredWidth()) / 2;
        int yOffset = parent.getHeight() / 2;
        // NO_GRAVITY places the popup by its top-left corner. The popup is centred horizontally and
        // its top edge sits at half the parent's height.
        showAtLocation(parent, Gravity.NO_GRAVITY, xOffset, yOffset);
        mLeftVolume.setVisibility(View.VISIBLE);
        mRightVolume.setVisibility(View.VISIBLE);
        mTip.setText(R.string.record_pop_press_tip);
        mTip.setTextColor(0xffffffff);
        mTipIcon.setImageResource(R.drawable.ic_record);
    }

    /**
     * Maps a reading to one of six level images in 5 dB bands: up to 40 gives level 0, above 40
     * and below 45 gives level 1, and so on, up to 60 or more giving level 5. A reading of 52.3
     * shows level 3. A NaN reading matches no branch and keeps level 5.
     */
    public void updateDB(float db){
        int res = R.drawable.img_volume_5;
        if (db <= 40){
            res = R.drawable.img_volume_0;
        }else if (40 < db && db < 45){
            res = R.drawable.img_volume_1;
        }else if (45 <= db && db < 50){
            res = R.drawable.img_volume_2;
        }else if (50 <= db && db < 55){
            res = R.drawable.img_volume_3;
        }else if (55 <= db && db < 60){
            res = R.drawable.img_volume_4;
        }else if (db >= 60){
            res = R.drawable.img_volume_5;
        }
        mLeftVolume.setImageResource(res);
        mRightVolume.setImageResource(res);
    }

    public void showWarning(){
        mLeftVolume.setVisibility(View.GONE);
        mRightVolume.setVisibility(View.GONE);
        mTip.setTextColor(0xffffffff);
        mTip.setText(R.string.record_pop_too_less);
        mTipIcon.setImageResource(R.drawable.ic_prompt);
    }

    /**
     * Converts milliseconds to mm:ss, with minutes wrapping at 60. For example, 125400 ms is 125 s
     * and shows as 02:05. This also changes the text colour, which show sets back.
     */
    public void updateCountDownTime(Long time) {
        int totalSeconds = (int)(time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        mTip.setTextColor(0xFFFF553A);
        mTip.setText(String.format("%02d:%02d", minutes, seconds));
    }
}
