// Stand-in for YACL's ControllerBuilder: here the controller itself, drawing an option's value in its row
// and turning mouse input into a new value.
package dev.isxander.yacl3.api.controller;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface ControllerBuilder<T> {
    /** Draws the value in the control area at (x, y), w by h; greyed when not active. */
    void draw(GuiGraphicsExtractor g, Font font, T value, int x, int y, int w, int h, boolean active);

    /**
     * The value after a press (drag false) or a drag at f, the mouse x as a fraction of the control
     * area (below 0 or above 1 outside it); the same value when the input changes nothing.
     */
    T input(T value, double f, boolean drag);
}
