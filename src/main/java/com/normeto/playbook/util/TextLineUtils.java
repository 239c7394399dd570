/*
 * Breaks text into display lines by splitting on '\n', keeping at most maxLines pieces (when
 * maxLines is one or more) and cutting each piece to maxLineChars. When ellipsis is enabled, a cut
 * line ends with the ellipsis character. getSummaryText joins the lines back with '\n'. Settings
 * come from Builder, whose defaults are 8 characters, 3 lines and no ellipsis.
 */
package com.normeto.playbook.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 将文字排版
 */
public class TextLineUtils {

    private int maxLineChars;
    private int maxLines;
    private char ellipsis;
    private boolean canEllipsis;

    public TextLineUtils() {
        this(new Builder());
    }

    public TextLineUtils(Builder builder) {
        maxLineChars = builder.maxLineChars;
        maxLines = builder.maxLines;
        ellipsis = builder.ellipsis;
        canEllipsis = builder.canEllipsis;
    }

    public String getSummaryText(CharSequence text) {
        List<char[]> lines = getLines(text);
        StringBuilder result = new StringBuilder();
        final int size = lines.size();
        for (int i = 0; i < size; i++) {
            char[] chars = lines.get(i);
            result.append(chars);
            // Separators go only between lines, so no trailing newline is added.
            if (i < size-1) result.append('\n');
        }
        return result.toString();
    }

    public List<char[]> getLines(CharSequence text) {
        StringBuilder line = new StringBuilder();
        List<char[]> lines = new ArrayList<>();
        char point;
        for (int i = 0; i < text.length(); i++) {
            point = text.charAt(i);
            if (point == '\n') {
                // An empty piece between two newlines still adds an empty line.
                lines.add(getLineChar(line));
                line.delete(0, line.length());

                // Stops after the maxLines-th line, and because the buffer was just cleared,
                // nothing trailing is added below.
                if (lines.size() >= maxLines) break;
            } else {
                line.append(point);
            }
        }

        int len = line.length();
        // Text ending in '\n' gives no empty last line.
        if (len > 0) {
            lines.add(getLineChar(line));
        }
        return lines;
    }

    private char[] getLineChar(StringBuilder sb) {
        int len = sb.length();
        boolean canElp = false;
        char[] result;
        if (len > maxLineChars) {
            len = maxLineChars;
            canElp = true;
        }
        if (canElp && canEllipsis) {
            // If the character that would precede the ellipsis is punctuation, it is dropped too.
            // With maxLineChars 8, the line 'abcdef，ghij' has '，' at index 6, so it becomes
            // 'abcdef' plus the ellipsis, which is 7 chars.
            if (filterEndWithSpecialChar(sb, len - 2)) {
                len--;
            }

            result = new char[len];
            sb.getChars(0, len - 1, result, 0);
            result[len - 1] = ellipsis;
        } else {
            result = new char[len];
            sb.getChars(0, len, result, 0);
        }

        return result;
    }

    /**
     * 判断指定位置的字符是否为标点符号
     */
    private boolean filterEndWithSpecialChar(StringBuilder sb, int index) {
        char endChar = sb.charAt(index);
        String specialChar = "!,.:;?]}¨·ˇˉ―‖…∶、。〃〉，．：；？］｀｜～([{·‘“〈《「『【〔〖（．［｛！一\\";
        return specialChar.indexOf(endChar) >= 0;
    }

    public static class Builder {

        int maxLineChars = 8;
        int maxLines = 3;
        char ellipsis = '\0';
        boolean canEllipsis = false;

        public Builder maxLineChars(int maxLineChars) {
            this.maxLineChars = maxLineChars;
            return this;
        }

        public Builder maxLines(int maxLines) {
            this.maxLines = maxLines;
            return this;
        }

        public Builder ellipsis(char ellipsis) {
            this.ellipsis = ellipsis;
            // Setting a character also turns ellipsis on, and calling canEllipsis(false)
            // afterwards turns it off again.
            canEllipsis = true;
            return this;
        }

        public Builder canEllipsis(boolean canEllipsis) {
            this.canEllipsis = canEllipsis;
            return this;
        }

        public TextLineUtils build() {
            return new TextLineUtils(this);
        }

    }

}
