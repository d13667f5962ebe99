// Stand-in for Minecraft's Screen: a title, a list of widgets, drawing over the frame and mouse/key input.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    public Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    protected final Component title;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    /** The widget last pressed: it gets the drags and the release. */
    private AbstractWidget pressed;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called by Minecraft.setScreen: sets the game, the font and the size, and builds the widgets. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft != null && minecraft.font != null ? minecraft.font : new Font();
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected void clearWidgets() {
        widgets.clear();
        pressed = null;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** The widgets in the order they were added. */
    public List<AbstractWidget> children() {
        return List.copyOf(widgets);
    }

    /** Darkens the frame and draws the widgets. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.fill(0, 0, width, height, 0xA0101010);
        for (AbstractWidget w : children()) w.extractRenderState(g, mouseX, mouseY, delta);
    }

    public boolean mouseClicked(double x, double y, int button) {
        for (AbstractWidget w : children()) {
            if (w.mouseClicked(x, y, button)) {
                // A click that rebuilt the widgets leaves nothing pressed.
                pressed = widgets.contains(w) ? w : null;
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double x, double y, int button) {
        AbstractWidget w = pressed;
        pressed = null;
        return w != null && w.mouseReleased(x, y, button);
    }

    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return pressed != null && pressed.mouseDragged(x, y, button, dx, dy);
    }

    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (AbstractWidget w : children()) {
            if (w.isMouseOver(x, y) && w.mouseScrolled(x, y, scrollX, scrollY)) return true;
        }
        return false;
    }

    /** Escape (GLFW key 256) closes the screen. */
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Escape always closes here; Minecraft's Screen closes only when shouldCloseOnEsc() allows
        // it, and also moves focus on Tab.
        if (key == 256) {
            onClose();
            return true;
        }
        return false;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }
}
