// Stand-in for Minecraft's Font: measures and draws text with a Java2D sans-serif font.
package net.minecraft.client.gui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class Font {
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
    private final java.awt.Font plain = new java.awt.Font("DejaVu Sans Condensed", java.awt.Font.PLAIN, 10);
    private final java.awt.Font bold = plain.deriveFont(java.awt.Font.BOLD);
    public final int lineHeight = 10;

    public int width(String s) {
        return width(s, false);
    }

    public int width(Component c) {
        int[] w = {0};
        c.visit(null, false, seg -> w[0] += width(seg.text(), seg.bold()));
        return w[0];
    }

    private int width(String s, boolean b) {
        return (int) Math.ceil((b ? bold : plain).getStringBounds(s, FRC).getWidth());
    }

    /** Breaks text into lines no wider than maxWidth, at spaces and at line breaks. */
    public List<String> split(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                // A word wider than maxWidth stays whole on its own line. The game's splitter
                // breaks it.
                if (line.length() > 0 && width(line + " " + word) > maxWidth) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** Draws text with its top-left at (x, y) in ARGB colour; the text's own colours win. Returns the end x. */
    int draw(Graphics2D g, Component text, int x, int y, int argb, boolean shadow) {
        // The same metrics as FRC, so that drawn text is as wide as measured.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        int[] cx = {x};
        int ascent = (int) Math.ceil(plain.getLineMetrics("Ag", FRC).getAscent());
        text.visit(null, false, seg -> {
            int rgb = seg.color() != null ? seg.color() : argb & 0xFFFFFF;
            g.setFont(seg.bold() ? bold : plain);
            if (shadow) {
                g.setColor(new java.awt.Color((rgb & 0xFCFCFC) >> 2 | (argb & 0xFF000000), true));
                // The shadow moves only one pixel right. The game's shadow also moves one pixel
                // down.
                g.drawString(seg.text(), cx[0] + 1, y + ascent);
            }
            g.setColor(new java.awt.Color(rgb | (argb & 0xFF000000), true));
            g.drawString(seg.text(), cx[0], y + ascent);
            cx[0] += width(seg.text(), seg.bold());
        });
        return cx[0];
    }
}
