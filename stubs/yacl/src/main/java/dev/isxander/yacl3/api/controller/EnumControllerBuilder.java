// Stand-in for YACL's EnumControllerBuilder: shows the constant's name; a press steps to the next constant.
package dev.isxander.yacl3.api.controller;

import java.util.Locale;

import dev.isxander.yacl3.api.Option;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class EnumControllerBuilder<E extends Enum<E>> implements ControllerBuilder<E> {
    private Class<E> enumClass;

    public static <E extends Enum<E>> EnumControllerBuilder<E> create(Option<E> option) {
        return new EnumControllerBuilder<>();
    }

    public EnumControllerBuilder<E> enumClass(Class<E> enumClass) {
        this.enumClass = enumClass;
        return this;
    }

    @Override
    public void draw(GuiGraphicsExtractor g, Font font, E v, int x, int y, int w, int h, boolean active) {
        String s = v.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        Component text = Component.literal(Character.toUpperCase(s.charAt(0)) + s.substring(1));
        g.text(font, text, x + w - font.width(text) - 4, y + (h - font.lineHeight) / 2,
                active ? 0xFFFFFF55 : 0xFFA0A0A0, true);
    }

    @Override
    public E input(E v, double f, boolean drag) {
        E[] all = enumClass.getEnumConstants();
        // Every press steps forward, wrapping from the last constant to the first; YACL's cycling
        // control can also step back.
        return drag ? v : all[(v.ordinal() + 1) % all.length];
    }
}
