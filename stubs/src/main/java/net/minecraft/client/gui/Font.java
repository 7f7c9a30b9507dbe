// Stand-in for Minecraft's Font (not the real game): every character is 6 px wide, a line is 9 px high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(textOf(text));
    }

    /** The longest start of the text no wider than the given width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return chars >= count ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Word wrap at spaces (and at line breaks); a word longer than the width is cut. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        int max = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                while (word.codePointCount(0, word.length()) > max) {
                    if (line.length() > 0) {
                        out.add(line(line.toString()));
                        line.setLength(0);
                    }
                    int cut = word.offsetByCodePoints(0, max);
                    out.add(line(word.substring(0, cut)));
                    word = word.substring(cut);
                }
                int needed = (line.length() > 0 ? line.codePointCount(0, line.length()) + 1 : 0) + word.codePointCount(0, word.length());
                if (line.length() > 0 && needed > max) {
                    out.add(line(line.toString()));
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            out.add(line(line.toString()));
        }
        return out;
    }

    /** The plain text of a sequence. */
    public static String textOf(FormattedCharSequence seq) {
        StringBuilder text = new StringBuilder();
        seq.accept((position, style, codePoint) -> {
            text.appendCodePoint(codePoint);
            return true;
        });
        return text.toString();
    }

    /**
     * Every line gets Style.EMPTY, so split drops the colours and formatting of the component,
     * unlike the real Font, which keeps each part's style.
     */
    private static FormattedCharSequence line(String text) {
        return FormattedCharSequence.forward(text, Style.EMPTY);
    }
}
