/*
 * Keeps the font metrics used to lay out text, and draws strings in a colour. Widths are estimated
 * per character from fontSize and asciiWidth, not measured from the paint. They only match the
 * drawn text while those fields agree with the paint's size.
 */
package com.text;

import com.yicai.work.plugin.ui.text.TextPaint;

import javax.microedition.lcdui.Graphics;

/**
 * Font metrics and text drawing. The text is drawn with TextPaint.paint; whoever changes its size
 * sets fontSize and lineHeight with it (GameCanvas switches 14 and 18).
 */
public final class GameConstants {
    /** Height of a text line */
    public static int lineHeight = 14;
    /** Size of the paint, also the advance of a wide (non-ASCII) character */
    public static int fontSize = 14;
    /** Advance of a character below 0x7f */
    public static byte asciiWidth = 8;
    /** Offset of the first text line below the top of a box */
    public static short textTop = 0;
    /** Offset of the middle of a text line below its top, where inline icons are centred */
    public static int baseline = 7;

    /** Sets the paint to the current font size */
    public static void init() {
        // Only the value at call time is copied, so a later change of fontSize needs another call.
        TextPaint.paint.setTextSize(fontSize);
    }

    /** Width of a text: asciiWidth for each character below 0x7f, fontSize for each other */
    public static short measureText(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            // Example: "Ab" plus one Chinese character gives 8 + 8 + 14 = 30 at the default sizes.
            // The sum is cast to a short.
            width += measureChar(s.charAt(i));
        }
        return (short) width;
    }

    public static int measureChar(char c) {
        // 0x7f itself and every character above it take the wide advance.
        return c < 0x7f ? asciiWidth : fontSize;
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor, int rgb) {
        drawString(g, s, x, y, anchor, rgb);
    }

    /** Draws a text at an anchor point in the colour rgb, which stays the current colour */
    public static void drawString(Graphics g, String s, int x, int y, int anchor, int rgb) {
        g.setColor(rgb);
        g.drawString(s, x, y, anchor);
    }
}
