// Stand-in for YACL's number sliders: a range and a step, the value snapped to both, drawn as a track.
package dev.isxander.yacl3.api.controller;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class NumberSliderControllerBuilder<T extends Number> implements ControllerBuilder<T> {
    protected double min;
    protected double max = 1;
    protected double step = 1;
    protected Function<T, Component> formatter;

    protected abstract T of(double v);

    /** The value at fraction f of the range, rounded to the nearest step from min and kept in the range. */
    public T snap(double f) {
        double raw = min + Math.max(0, Math.min(1, f)) * (max - min);
        return of(Math.max(min, Math.min(max, min + Math.round((raw - min) / step) * step)));
    }

    private Component format(T v) {
        if (formatter != null) return formatter.apply(v);
        int decimals = Math.max(0, BigDecimal.valueOf(step).stripTrailingZeros().scale());
        return Component.literal(String.format(Locale.ROOT, "%." + decimals + "f", v.doubleValue()));
    }

    @Override
    public void draw(GuiGraphicsExtractor g, Font font, T v, int x, int y, int w, int h, boolean active) {
        g.fill(x, y + 2, x + w, y + h - 2, active ? 0xFF202020 : 0xFF2C2C2C);
        double frac = max > min ? (v.doubleValue() - min) / (max - min) : 0;
        int hx = x + (int) (Math.max(0, Math.min(1, frac)) * (w - 6));
        g.fill(hx, y + 2, hx + 6, y + h - 2, active ? 0xFFB0B0B0 : 0xFF505050);
        Component text = format(v);
        g.text(font, text, x + (w - font.width(text)) / 2, y + (h - font.lineHeight) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    @Override
    public T input(T v, double f, boolean drag) {
        return !drag && (f < 0 || f > 1) ? v : snap(f);
    }
}
