// Stand-in for YACL's ColorControllerBuilder: an RGB colour as a swatch and three channel bars set by the mouse.
package dev.isxander.yacl3.api.controller;

import java.awt.Color;

import dev.isxander.yacl3.api.Option;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * YACL edits the colour as hex text; this stub sets one channel by where the mouse presses.
 */
public final class ColorControllerBuilder implements ControllerBuilder<Color> {
    private static final int[] CHANNEL_COLORS = {0xFFE04040, 0xFF40C040, 0xFF4060E0};
    /** The channel the last press chose; a drag keeps setting it. */
    private int channel;

    public static ColorControllerBuilder create(Option<Color> option) {
        return new ColorControllerBuilder();
    }

    /** Only RGB is offered here, so this changes nothing. */
    public ColorControllerBuilder allowAlpha(boolean allowAlpha) {
        return this;
    }

    @Override
    public void draw(GuiGraphicsExtractor g, Font font, Color v, int x, int y, int w, int h, boolean active) {
        g.fill(x - 18, y + 3, x - 4, y + h - 3, active ? v.getRGB() | 0xFF000000 : 0xFF505050);
        int[] rgb = {v.getRed(), v.getGreen(), v.getBlue()};
        int bw = w / 3;
        for (int i = 0; i < 3; i++) {
            int bx = x + i * bw;
            g.fill(bx, y + 2, bx + bw - 2, y + h - 2, 0xFF202020);
            g.fill(bx, y + 2, bx + (bw - 2) * rgb[i] / 255, y + h - 2, active ? CHANNEL_COLORS[i] : 0xFF505050);
            g.text(font, String.valueOf(rgb[i]), bx + 3, y + (h - font.lineHeight) / 2, 0xFFFFFFFF, true);
        }
    }

    @Override
    public Color input(Color v, double f, boolean drag) {
        if (!drag) {
            if (f < 0 || f > 1) return v;
            channel = Math.min(2, (int) (f * 3));
        }
        int c = (int) Math.round(Math.max(0, Math.min(1, f * 3 - channel)) * 255);
        return new Color(channel == 0 ? c : v.getRed(), channel == 1 ? c : v.getGreen(), channel == 2 ? c : v.getBlue());
    }
}
