// Stand-in for YACL's ButtonOptionImpl: the action is the option's value, and its control is a button face.
package dev.isxander.yacl3.impl;

import java.util.function.BiConsumer;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.controller.ControllerBuilder;
import dev.isxander.yacl3.gui.YACLScreen;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class ButtonOptionImpl extends OptionImpl<BiConsumer<YACLScreen, ButtonOption>> implements ButtonOption {
    public ButtonOptionImpl(Component name, Component text, BiConsumer<YACLScreen, ButtonOption> action) {
        // Every button here gets an empty description and stays available; YACL's button builder
        // also takes a description and an availability.
        super(name, OptionDescription.EMPTY, action, () -> action, a -> {}, true);
        setController(new ControllerBuilder<>() {
            @Override
            public void draw(GuiGraphicsExtractor g, Font font, BiConsumer<YACLScreen, ButtonOption> v,
                             int x, int y, int w, int h, boolean active) {
                g.fill(x, y + 2, x + w, y + h - 2, active ? 0xFF6E6E6E : 0xFF2C2C2C);
                g.text(font, text, x + (w - font.width(text)) / 2, y + (h - font.lineHeight) / 2,
                        active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
            }

            @Override
            public BiConsumer<YACLScreen, ButtonOption> input(BiConsumer<YACLScreen, ButtonOption> v, double f,
                                                              boolean drag) {
                return v;
            }
        });
    }

    @Override
    public BiConsumer<YACLScreen, ButtonOption> action() {
        return pendingValue();
    }
}
