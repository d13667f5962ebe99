// Stand-in for Minecraft's AbstractWidget: a rectangle with a message that draws itself and takes mouse input.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    /** Widgets draw with one shared font (the game's font is a plain `new Font()` too). */
    private static final Font FONT = new Font();
    private int x;
    private int y;
    protected int width;
    protected int height;
    private Component message;
    /** False greys the widget out; it then ignores input. */
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setWidth(int width) { this.width = width; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }

    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (visible) extractWidgetRenderState(g, mouseX, mouseY, delta);
    }

    /** Draws a plain button face with the message centred; grey when inactive, lit when hovered. */
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        boolean hover = active && isMouseOver(mouseX, mouseY);
        g.fill(x, y, x + width, y + height, active ? (hover ? 0xFF8A8AA8 : 0xFF6E6E6E) : 0xFF2C2C2C);
        g.outline(x, y, width, height, hover ? 0xFFFFFFFF : 0xFF000000);
        drawMessage(g, message);
    }

    /** The message centred, or from the left and cut at the edge when it is too wide. */
    protected void drawMessage(GuiGraphicsExtractor g, Component text) {
        Font font = font();
        g.enableScissor(x + 2, y, x + width - 2, y + height);
        g.text(font, text, x + Math.max(4, (width - font.width(text)) / 2), y + (height - font.lineHeight) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
        g.disableScissor();
    }

    protected static Font font() {
        return FONT;
    }

    public boolean mouseClicked(double mx, double my, int button) {
        if (!active || button != 0 || !isMouseOver(mx, my)) return false;
        // No click sound plays here. The game's widget plays one before onClick.
        onClick(mx, my);
        return true;
    }

    /** Drags reach the widget last pressed, wherever the mouse now is. */
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (!active || button != 0) return false;
        onDrag(mx, my, dx, dy);
        return true;
    }

    public boolean mouseReleased(double mx, double my, int button) {
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        return false;
    }

    public void onClick(double mx, double my) {
    }

    protected void onDrag(double mx, double my, double dx, double dy) {
    }
}
