// Stand-in for Minecraft's GuiGraphicsExtractor: the screen's drawing calls, done with Java2D on the frame image.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    private final Graphics2D g;
    private final int width;
    private final int height;

    public GuiGraphicsExtractor(Graphics2D g, int width, int height) {
        this.g = g;
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    /** Fills the rectangle from (x1, y1) to (x2, y2), exclusive, in ARGB colour. */
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Limits drawing to the rectangle from (x1, y1) to (x2, y2) until disableScissor. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        // Replaces the clip outright. The game keeps a scissor stack that intersects nested
        // scissors.
        g.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    public void disableScissor() {
        g.setClip(null);
    }

    /** A one-pixel frame around the rectangle at (x, y) of size w by h. */
    public void outline(int x, int y, int w, int h, int argb) {
        fill(x, y, x + w, y + 1, argb);
        fill(x, y + h - 1, x + w, y + h, argb);
        fill(x, y + 1, x + 1, y + h - 1, argb);
        fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }

    public int text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        return font.draw(g, text, x, y, argb, shadow);
    }

    public int text(Font font, String text, int x, int y, int argb, boolean shadow) {
        return text(font, Component.literal(text), x, y, argb, shadow);
    }

    /** Text centred on x. */
    public void centeredText(Font font, Component text, int x, int y, int argb) {
        text(font, text, x - font.width(text) / 2, y, argb, true);
    }
}
