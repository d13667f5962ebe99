// Stand-in for Minecraft's AbstractSliderButton: a 0..1 value set from the mouse x on click and drag.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Takes no keyboard input; Minecraft's slider also moves its value with the arrow keys while
 * focused.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    /** Position of the handle, 0 at the left end and 1 at the right. */
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(double mx, double my) {
        setValueFromMouse(mx);
    }

    @Override
    protected void onDrag(double mx, double my, double dx, double dy) {
        setValueFromMouse(mx);
    }

    private void setValueFromMouse(double mx) {
        double old = value;
        value = Math.max(0, Math.min(1, (mx - (getX() + 4)) / (width - 8)));
        if (old != value) applyValue();
        updateMessage();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int x = getX(), y = getY();
        g.fill(x, y, x + width, y + height, active ? 0xFF202020 : 0xFF2C2C2C);
        g.outline(x, y, width, height, 0xFF000000);
        int hx = x + (int) (value * (width - 8));
        boolean hover = active && isMouseOver(mouseX, mouseY);
        g.fill(hx, y, hx + 8, y + height, active ? (hover ? 0xFFC0C0D8 : 0xFF9A9A9A) : 0xFF505050);
        drawMessage(g, getMessage());
    }
}
