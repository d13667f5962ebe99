// Stand-in for YACL's YACLScreen: categories as tabs, a scrolling list of options and collapsible groups,
// the description of the option under the mouse, and Undo / Save Changes / Done (Cancel while unsaved).
package dev.isxander.yacl3.gui;

import java.util.ArrayList;
import java.util.List;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class YACLScreen extends Screen {
    private static final int ROW_H = 22;
    private static final int TOP = 48;

    private final YetAnotherConfigLib config;
    private final Screen parent;
    private int tab;
    private int scroll;
    private int rowsShown;
    private int rowCount;
    /** Name and description of the row last under the mouse or pressed. */
    private Component descName;
    private OptionDescription desc;
    private Button undo, save, done;

    public YACLScreen(YetAnotherConfigLib config, Screen parent) {
        super(config.title());
        this.config = config;
        this.parent = parent;
    }

    private int listWidth() {
        return (width - 24) * 3 / 5;
    }

    @Override
    protected void init() {
        List<ConfigCategory> cats = config.categories();
        // Tabs here are plain buttons shrunk to share the width; YACL uses a tab bar that scrolls
        // when the categories overflow.
        int tabW = Math.min(120, (width - 16) / Math.max(1, cats.size()));
        for (int i = 0; i < cats.size(); i++) {
            int t = i;
            Button b = addRenderableWidget(Button.builder(cats.get(i).name(), btn -> {
                tab = t;
                scroll = 0;
                rebuildWidgets();
            }).bounds((width - cats.size() * tabW) / 2 + i * tabW, 22, tabW - 2, 20).build());
            b.active = i != tab;
        }

        // One row for each option and group header, the options of collapsed groups left out.
        List<AbstractWidget> rows = new ArrayList<>();
        // The list here has no search field; YACL's screen can filter the options through a search
        // box.
        ConfigCategory cat = cats.get(tab);
        for (Option<?> o : cat.options()) rows.add(new OptionRow<>(o));
        for (OptionGroup g : cat.groups()) {
            rows.add(new GroupRow(g));
            if (!g.isCollapsed()) for (Option<?> o : g.options()) rows.add(new OptionRow<>(o));
        }
        rowCount = rows.size();
        rowsShown = Math.max(1, (height - 34 - TOP) / ROW_H);
        scroll = Math.max(0, Math.min(scroll, rowCount - rowsShown));
        for (int i = scroll; i < Math.min(rowCount, scroll + rowsShown); i++) {
            AbstractWidget r = rows.get(i);
            r.setX(8);
            r.setY(TOP + (i - scroll) * ROW_H);
            r.setWidth(listWidth());
            addRenderableWidget(r);
        }

        int bx = width / 2 - 154;
        undo = addRenderableWidget(Button.builder(Component.literal("Undo"), b -> {
            config.allOptions().forEach(Option::forgetPendingValue);
            refresh();
        }).bounds(bx, height - 26, 100, 20).build());
        save = addRenderableWidget(Button.builder(Component.literal("Save Changes"), b -> {
            config.save();
            refresh();
        }).bounds(bx + 104, height - 26, 100, 20).build());
        done = addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(bx + 208, height - 26, 100, 20).build());
        refresh();
    }

    /** After a pending value changed: Undo and Save are live while something is unsaved, and Done reads Cancel. */
    private void refresh() {
        boolean pending = config.allOptions().stream().anyMatch(Option::changed);
        undo.active = pending;
        save.active = pending;
        done.setMessage(Component.literal(pending ? "Cancel" : "Done"));
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (x >= listWidth() + 8 || rowCount <= rowsShown) return false;
        // Each wheel notch moves two whole rows here, with the visible rows rebuilt as widgets;
        // YACL's option list scrolls smoothly by pixels.
        scroll = Math.max(0, Math.min(rowCount - rowsShown, scroll - (int) Math.signum(scrollY) * 2));
        rebuildWidgets();
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        g.text(font, title, (width - font.width(title)) / 2, 6, 0xFFFFFFFF, true);
        if (rowCount > rowsShown) {
            int trackH = rowsShown * ROW_H, x = listWidth() + 10;
            g.fill(x, TOP, x + 3, TOP + trackH, 0xFF303030);
            g.fill(x, TOP + trackH * scroll / rowCount, x + 3, TOP + trackH * (scroll + rowsShown) / rowCount, 0xFFA0A0A0);
        }
        for (AbstractWidget w : children()) {
            if (w.isMouseOver(mouseX, mouseY)) {
                if (w instanceof OptionRow<?> r) showDescription(r.option.name(), r.option.description());
                if (w instanceof GroupRow r) showDescription(r.group.name(), r.group.description());
            }
        }
        int px = listWidth() + 18, pw = width - 8 - px;
        if (descName == null || pw < 40) return;
        g.fill(px, TOP, px + pw, height - 34, 0x80000000);
        g.text(font, descName, px + 4, TOP + 4, 0xFFFFFFFF, true);
        int y = TOP + 8 + font.lineHeight;
        // Descriptions here are wrapped text lines only; YACL's description panel also scrolls and
        // can show images.
        for (Component line : desc.text()) {
            for (String s : font.split(line.getString(), pw - 8)) {
                g.text(font, s, px + 4, y, 0xFFD0D0D0, false);
                y += font.lineHeight + 1;
            }
        }
    }

    private void showDescription(Component name, OptionDescription description) {
        descName = name;
        desc = description;
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }

    /** A group's header: a click opens or collapses it. */
    private final class GroupRow extends AbstractWidget {
        final OptionGroup group;

        GroupRow(OptionGroup group) {
            super(0, 0, 0, ROW_H - 2, Component.literal(group.isCollapsed() ? "\u25B6 " : "\u25BC ").append(group.name()));
            this.group = group;
        }

        @Override
        public void onClick(double mx, double my) {
            group.setCollapsed(!group.isCollapsed());
            rebuildWidgets();
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            g.fill(getX(), getY(), getX() + width, getY() + height, isMouseOver(mouseX, mouseY) ? 0xFF404058 : 0xFF303040);
            g.text(font, getMessage(), getX() + 6, getY() + (height - font.lineHeight) / 2, 0xFFFFFFFF, true);
        }
    }

    /** An option's row: its name, its controller at the right, and a reset button at the end. */
    private final class OptionRow<T> extends AbstractWidget {
        final Option<T> option;

        OptionRow(Option<T> option) {
            super(0, 0, 0, ROW_H - 2, option.name());
            this.option = option;
        }

        private int controlX() {
            return getX() + width * 11 / 20;
        }

        private int controlW() {
            return getX() + width - 24 - controlX();
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            active = option.available();
            int x = getX(), y = getY();
            g.fill(x, y, x + width, y + height, active && isMouseOver(mouseX, mouseY) ? 0xFF3A3A3A : 0xFF262626);
            // Changed and not yet saved: the name shows in yellow.
            g.text(font, getMessage(), x + 6, y + (height - font.lineHeight) / 2,
                    !active ? 0xFF707070 : option.changed() ? 0xFFFFFF55 : 0xFFFFFFFF, true);
            option.controller().draw(g, font, option.pendingValue(), controlX(), y, controlW(), height, active);
            if (!(option instanceof ButtonOption)) {
                int rx = x + width - 20;
                g.fill(rx, y + 2, rx + 18, y + height - 2, active ? 0xFF6E6E6E : 0xFF2C2C2C);
                g.text(font, "\u21BA", rx + 5, y + (height - font.lineHeight) / 2, active ? 0xFFFFFFFF : 0xFF707070, true);
            }
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            active = option.available();
            return super.mouseClicked(mx, my, button);
        }

        @Override
        public void onClick(double mx, double my) {
            showDescription(option.name(), option.description());
            if (option instanceof ButtonOption b) {
                b.action().accept(YACLScreen.this, b);
                return;
            }
            if (mx >= getX() + width - 20) option.requestSetDefault();
            else option.requestSet(option.controller().input(option.pendingValue(), (mx - controlX()) / controlW(), false));
            refresh();
        }

        @Override
        protected void onDrag(double mx, double my, double dx, double dy) {
            option.requestSet(option.controller().input(option.pendingValue(), (mx - controlX()) / controlW(), true));
            refresh();
        }
    }
}
