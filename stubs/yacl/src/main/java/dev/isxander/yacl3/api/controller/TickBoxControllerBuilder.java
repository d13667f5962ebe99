// Stand-in for YACL's TickBoxControllerBuilder: a tick box that a press on its row flips.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class TickBoxControllerBuilder implements ControllerBuilder<Boolean> {
    /**
     * The option goes unused; this object is the controller itself, not a YACL builder.
     */
    public static TickBoxControllerBuilder create(Option<Boolean> option) {
        return new TickBoxControllerBuilder();
    }

    @Override
    public void draw(GuiGraphicsExtractor g, Font font, Boolean v, int x, int y, int w, int h, boolean active) {
        int s = h - 8, bx = x + w - s - 2, by = y + 4;
        g.outline(bx, by, s, s, active ? 0xFFFFFFFF : 0xFF707070);
        if (v) g.fill(bx + 3, by + 3, bx + s - 3, by + s - 3, active ? 0xFF55FF55 : 0xFF4A6A4A);
    }

    @Override
    public Boolean input(Boolean v, double f, boolean drag) {
        return drag ? v : !v;
    }
}
