/*
 * Draws hairline dividers in lineColor along the top, middle and bottom and down the vertical
 * center, splitting the view into four cells. It also holds four reading statistics as strings,
 * along with two parallel four-entry arrays of drawable and string resource ids that are indexed
 * alike. The setters only store values and do not invalidate the view.
 */
package com.normeto.playbook.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.normeto.playbook.R;

public class UserContentView  extends View {

    /**
     * One icon per cell, in the same order as tips.
     */
    private int[] drawables = {
        R.drawable.ic_read_book,
        R.drawable.ic_read_eye,
        R.drawable.ic_read_calendar,
        R.drawable.ic_read_clock
    };

    private int[] tips = {
        R.string.weixin_read_books,
        R.string.weixin_read_num,
        R.string.weixin_read_days,
        R.string.weixin_read_time
    };

    private String readBooks;
    private String readNum;
    private String readDays;
    private String readTimes;

    /**
     * ARGB with alpha FF, so fully opaque.
     */
    private int lineColor = 0xFFE8E3D2;

    private TextPaint mPaint;
    /**
     * Pixels per dp, read once from the display metrics at construction.
     */
    private float dip;

    public UserContentView(Context context) {
        this(context, null);
    }

    public UserContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        dip = getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke width is left at the paint's default of zero, so each line is drawn as a
        // hairline.
        mPaint.setColor(lineColor);
        canvas.drawLine(0, 0, getWidth(), 0, mPaint);
        canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, mPaint);
        // Using height - 1 keeps the bottom line on the last pixel row inside the view; at height
        // it would fall outside the bounds.
        canvas.drawLine(0, (getHeight() - 1), getWidth(), getHeight() - 1, mPaint);
        canvas.drawLine(getWidth() / 2, 0, getWidth() / 2 , getHeight(), mPaint);
    }

    private void drawItem(Canvas canvas, Drawable drawable, String tip, String value, int w, int h) {
    }

    public String getReadBooks() {
        return readBooks;
    }

    public void setReadBooks(String readBooks) {
        this.readBooks = readBooks;
    }

    public String getReadNum() {
        return readNum;
    }

    public void setReadNum(String readNum) {
        this.readNum = readNum;
    }

    public String getReadDays() {
        return readDays;
    }

    public void setReadDays(String readDays) {
        this.readDays = readDays;
    }

    public String getReadTimes() {
        return readTimes;
    }

    public void setReadTimes(String readTimes) {
        this.readTimes = readTimes;
    }
}
