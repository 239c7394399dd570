/*
 * Draws text as a fixed grid: each line holds at most lineTextMax characters, and the font size is
 * chosen so that many characters fill the content width. On measure, the text is split at '\n'
 * into at most mMaxParagraphs character arrays. Each array is cut to paragraphTextMax characters,
 * with ELLIPSIS as the last one. In fixed-width or EXACTLY mode, measureWidth sets the paint's
 * text size and the line and paragraph spacing, which measureHeight and onDraw then read.
 * onTextChanged drops the split, so the next measure rebuilds it, and onDraw draws nothing unless
 * isFixWidth is true.
 */
package com.normeto.playbook.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.normeto.playbook.R;

import java.util.ArrayList;
import java.util.List;

public class TextLayout extends TextView {

    /**
     * Last character of a truncated paragraph; getParagraphChar writes it into the final slot
     * instead of a kept character.
     */
    private static final char ELLIPSIS = ' ';//省略号　

    /**
     * Defaults to true. When false, onDraw returns at once, and measureWidth sizes the view from
     * the whole text at the TextView text size unless the spec is EXACTLY.
     */
    private boolean isFixWidth = true;//是否固定宽度

    /**
     * Used as given when the view is built without attributes; otherwise the three-argument
     * constructor reads these from the TextLayout styleable.
     */
    private int mLineTextMax = 8;//每行字的长度
    private int mParagraphTextMax = 8;//段落字的最大字数
    private int mMaxParagraphs = 5;//最多段落数

    /**
     * Cached by measureHeight and negative, so onDraw subtracts it from the top padding to get the
     * first baseline.
     */
    private int mAscent;
    /**
     * In fixed-width or EXACTLY mode, measureWidth recomputes line and paragraph spacing from the
     * text size, replacing any values given to the setters.
     */
    private int mLineSpace;//行间距
    private int mParagraphSpace;//段落间距
    /**
     * Zero by default, in which case drawTexts draws each line in a single call.
     */
    private int mTextSpace;//字间距

    /**
     * Kept apart from TextView's own paint; measureWidth sets its text size, and measureHeight and
     * onDraw both depend on that size.
     */
    private TextPaint mPaint;

    /**
     * Null until the first onMeasure after construction or after a text change.
     */
    private List<char[]> mParagraphs; //段落列表

    public TextLayout(Context context) {
        this(context, null);
    }

    public TextLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextLayout(Context context, AttributeSet attrs,
                      int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs,
                    R.styleable.TextLayout);
            // Here the paragraph default is 3, not the field's 5.
            mLineTextMax = array.getInt(R.styleable.TextLayout_lineTextMax, 8);
            mParagraphTextMax = array.getInt(R.styleable.TextLayout_paragraphTextMax, 8);
            mMaxParagraphs = array.getInt(R.styleable.TextLayout_paragraphsMax, 3);
            array.recycle();
        }

        mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // The color is read once here from the default text color.
        int textColor = getTextColors().getDefaultColor();
        mPaint.setColor(textColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Paragraphs are split on the first measure after the text is set; onTextChanged clears
        // them.
        if (null == mParagraphs)
            mParagraphs = getParagraphs();

        // Width comes first because measureWidth sets the text size whose ascent and descent
        // measureHeight uses.
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // No layout of TextView's own asks for a new measure, so this one does.
        mParagraphs = null;
        requestLayout();
    }

    private int measureWidth(int widthMeasureSpec) {
        int result;

        int modeSpec = MeasureSpec.getMode(widthMeasureSpec);
        int sizeSpec = MeasureSpec.getSize(widthMeasureSpec);

        // isFixWidth forces this branch even for AT_MOST or UNSPECIFIED specs, taking the spec
        // size as the width.
        if (modeSpec == MeasureSpec.EXACTLY || isFixWidth()) {
            result = sizeSpec;

            //根据长宽计算每行字的多少,设置行间距
            int width = result - getPaddingRight() - getPaddingLeft();
            // Solves lineTextMax cells plus lineTextMax-1 gaps equal to the content width: for 300
            // px, 8 characters and textSpace 4, (300+4)/8 = 38, minus 4 gives 34, and 8*34 + 7*4 =
            // 300.
            float textSize = (width + getTextSpace()) * 1f / getLineTextMax();
            textSize -= getTextSpace();
            // Line spacing is 30% of the text size and paragraph spacing is 100%, both truncated:
            // size 34 gives 10 and 34.
            mLineSpace = (int) (textSize * 0.3f);
            mParagraphSpace = (int) textSize;
            mPaint.setTextSize(textSize);
        } else {
            mPaint.setTextSize(getTextSize());

            // Natural width of the whole text on one line, newlines included, plus the horizontal
            // padding.
            result = (int) mPaint.measureText(getText(), 0, getText().length()) + getPaddingLeft() + getPaddingRight();

            if (modeSpec == MeasureSpec.AT_MOST) {
                result = Math.min(result, sizeSpec);
            }
        }

        return result;
    }

    private int measureHeight(int heightMeasureSpec) {
        int modeSpec = MeasureSpec.getMode(heightMeasureSpec);
        int sizeSpec = MeasureSpec.getSize(heightMeasureSpec);
        int result = 0;

        mAscent = (int) mPaint.ascent();
        if (modeSpec == MeasureSpec.EXACTLY) {
            result = sizeSpec;
        } else {
            float textHeight = mPaint.descent() - mAscent;

            int maxTextPerLine = getLineTextMax();
            // getParagraphs already caps the list, so this min only matters when maxParagraphs is
            // lowered after the split.
            int paragraphInLayout = Math.min(getMaxParagraphs(), mParagraphs.size());
            int lineSpace = getLineSpace();
            int lines;
            int pHeight;
            for (int i = 0; i < paragraphInLayout; i++) {
                char[] paragraph = mParagraphs.get(i);
                // Ceiling division: 10 characters at 8 per line give 1 + 1 = 2 lines, whose height
                // is two text heights plus one line space.
                lines = paragraph.length / maxTextPerLine
                        + (paragraph.length % maxTextPerLine > 0 ? 1 : 0);
                pHeight = (int) (lines * textHeight + (lines - 1) * lineSpace);

                result += pHeight;
            }
            // Adds one paragraph space between each adjacent pair of paragraphs.
            result += getParagraphSpace() * (paragraphInLayout - 1);

            result += getPaddingTop() + getPaddingBottom();

            if (modeSpec == MeasureSpec.AT_MOST) {
                result = Math.min(result, sizeSpec);
            }
        }

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isFixWidth())
            return;

        float textHeight = mPaint.descent() - mAscent;
        // drawTexts uses the text size as each glyph's advance, matching the square cell computed
        // in measureWidth.
        float textSize = mPaint.getTextSize();
        int maxTextPerLine = getLineTextMax();
        int paragraphInLayout = Math.min(getMaxParagraphs(), mParagraphs.size());
        int lineSpace = getLineSpace();
        int paragraphSpace = getParagraphSpace();
        int textSpace = getTextSpace();
        // Baseline of the first line, one ascent below the top padding.
        int top = getPaddingTop() - mAscent;
        float left = getPaddingLeft();
        for (int j = 0; j < paragraphInLayout; ++j) {
            char[] text = mParagraphs.get(j);
            // drawLines returns the baseline of the paragraph's last line; adding paragraphSpace
            // and a text height moves to the next paragraph's first baseline.
            top = drawLines(text, canvas, textHeight, textSize, maxTextPerLine, lineSpace, textSpace, top, left) + (int) (paragraphSpace + textHeight);
        }
    }

    private int drawLines(char[] text, Canvas canvas, float textHeight, float textSize, int maxTextPerLine, int lineSpace, int textSpace, int initialTop, float initialLeft) {
        int top = initialTop;
        // Uses the same ceiling division as measureHeight, so the drawn lines match the measured
        // height.
        int lines = text.length / maxTextPerLine + (text.length % maxTextPerLine > 0 ? 1 : 0);
        for (int i = 0; i < lines; i++) {
            // Counts the characters on line i, which is a full line except possibly the last: 10
            // characters at 8 per line give 8, then 2.
            int end = Math.min(text.length - i * maxTextPerLine, maxTextPerLine);
            // The first line uses the incoming baseline; each later line moves down by one text
            // height plus the line space.
            top += (int) ((i > 0 ? textHeight + lineSpace : 0));
            drawTexts(canvas, textSize, maxTextPerLine, textSpace, top, initialLeft, text, i, end);
        }

        return top;
    }

    private void drawTexts(Canvas canvas, float textSize, int maxTextPerLine, int textSpace, int top, float left, char[] text, int i, int end) {
        // With spacing, each character is drawn alone at a fixed step of textSize + textSpace, so
        // glyph widths don't shift placement. Without spacing, the line is drawn in one call using
        // the paint's own advances.
        if (textSpace > 0) {
            float itemLeft = left;
            for (int j = 0; j < end; j++) {
                itemLeft += j > 0 ? (textSize + textSpace) : 0;
                // i * maxTextPerLine + j is the character's index in the paragraph array.
                canvas.drawText(text, i * maxTextPerLine + j, 1, itemLeft, top, mPaint);
            }
        } else {
            canvas.drawText(text, i * maxTextPerLine, end, left, top, mPaint);
        }
    }

    /**
     * Consecutive newlines yield empty arrays, a trailing newline adds no empty paragraph, and
     * empty text gives an empty list.
     */
    private List<char[]> getParagraphs() {
        StringBuilder paragraph = new StringBuilder();
        List<char[]> paragraphs = new ArrayList<>();
        CharSequence text = getText();
        int i = 0, length;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (isParagraphEnd(c)) {
                char[] paragraphChar = getParagraphChar(paragraph);
                paragraphs.add(paragraphChar);
                paragraph.delete(0, paragraph.length());
                // Stops once mMaxParagraphs paragraphs are collected, so the rest of the text is
                // dropped.
                if (paragraphs.size() >= getMaxParagraphs()) {
                    return paragraphs;
                }
            } else {
                paragraph.append(c);
            }
            i++;
        }

        length = paragraph.length();

        // The last paragraph is added only when some text follows the final newline.
        if (length > 0) {
            paragraphs.add(getParagraphChar(paragraph));
        }

        return paragraphs;
    }

    private char[] getParagraphChar(StringBuilder paragraph) {
        int paragraphTextMax = getParagraphTextMax();

        if (paragraph.length() > paragraphTextMax) {
            int endIndex = paragraphTextMax;
            // 截断处为标点时少保留一个字
            if (filterEndWithSpecialChar(paragraph, endIndex - 2))
                endIndex -= 1;

            // With a limit of 8 and a 10-character paragraph, index 6 would sit just before
            // ELLIPSIS. If that character is special, 6 characters plus ELLIPSIS are kept (7 in
            // all); otherwise 7 plus ELLIPSIS (8).
            char[] text = new char[endIndex];
            // getChars treats the end index as exclusive, so endIndex - 1 characters are copied
            // and the last slot is left for ELLIPSIS.
            paragraph.getChars(0, endIndex - 1, text, 0);
            text[endIndex - 1] = ELLIPSIS;

            return text;
        } else {
            int endIndex = paragraph.length();
            char[] text = new char[endIndex];
            paragraph.getChars(0, endIndex, text, 0);

            return text;
        }
    }

    /**
     * Does a linear search for the character at preEndIndex in specials and returns true on any
     * match.
     */
    private boolean filterEndWithSpecialChar(StringBuilder sb, int preEndIndex) {
        char c = sb.charAt(preEndIndex);
        String specials = "!,.:;?]}\u00a8\u00b7\u02c7\u02c9\u2015\u2016\u2026\u2236\u3001\u3002\u3003\u3009\uff0c\uff0e\uff1a\uff1b\uff1f\uff3d\uff40\uff5c\uff5e([{\u00b7\u2018\u201c\u3008\u300a\u300c\u300e\u3010\u3014\u3016\uff08\uff0e\uff3b\uff5b\uff01\u4e00\\";

        boolean result = false;
        for (int i = 0; i < specials.length(); i++) {
            if (c == specials.charAt(i)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Only '\n' ends a paragraph; a '\r' is kept as text.
     */
    private boolean isParagraphEnd(char c) {
        return c == '\n';
    }

    public boolean isFixWidth() {
        return isFixWidth;
    }

    /**
     * The setters only store the value; none calls requestLayout or invalidate, so a change shows
     * after the next measure or draw requested elsewhere.
     */
    public void setIsFixWidth(boolean isFixWidth) {
        this.isFixWidth = isFixWidth;
    }

    public int getLineSpace() {
        return mLineSpace;
    }

    public void setLineSpace(int lineSpace) {
        this.mLineSpace = lineSpace;
    }

    public int getParagraphSpace() {
        return mParagraphSpace;
    }

    public void setParagraphSpace(int paragraphSpace) {
        this.mParagraphSpace = paragraphSpace;
    }

    public int getTextSpace() {
        return mTextSpace;
    }

    public void setTextSpace(int textSpace) {
        this.mTextSpace = textSpace;
    }

    public int getLineTextMax() {
        return mLineTextMax;
    }

    /**
     * Used as a divisor in measureWidth, measureHeight and drawLines, so it must be positive.
     */
    public void setLineTextMax(int lineTextMax) {
        this.mLineTextMax = lineTextMax;
    }

    public int getParagraphTextMax() {
        return mParagraphTextMax;
    }

    /**
     * Must be at least 2 whenever some paragraph is longer than it, because getParagraphChar reads
     * the character at index limit - 2.
     */
    public void setParagraphTextMax(int paragraphTextMax) {
        this.mParagraphTextMax = paragraphTextMax;
    }

    public int getMaxParagraphs() {
        return mMaxParagraphs;
    }

    /**
     * Lowering this hides already-split paragraphs at once; raising it only takes effect after the
     * text is split again.
     */
    public void setMaxParagraphs(int maxParagraphs) {
        this.mMaxParagraphs = maxParagraphs;
    }

}
