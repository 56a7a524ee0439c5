/*
 * An immutable transcript line: its text, a style bitmask and a colour.
 */
package com.lantarex.android.core.model.chat;

/**
 * One transcript line; the style bits are 1 bold, 2 italic, 4 underline, the colour 0xRRGGBB (0 none).
 */
public class ChatMessage {
    private final String text;
    private final int style;
    private final int color;

    public ChatMessage(String text, int style, int color) {
        this.text = text;
        this.style = style;
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public int getColor() {
        return color;
    }

    /**
     * Plain lines are never links; LinkMessage overrides this to mark tappable lines.
     */
    public boolean isLink() {
        return false;
    }

    /**
     * Example: style 5 is bold and underlined but not italic, because 5 & 2 is 0.
     */
    public boolean isBold() {
        return (style & 1) != 0;
    }

    public boolean isItalic() {
        return (style & 2) != 0;
    }

    public boolean isUnderlined() {
        return (style & 4) != 0;
    }
}
