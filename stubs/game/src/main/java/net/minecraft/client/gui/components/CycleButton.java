// Stand-in for Minecraft's CycleButton: shows "label: value" and steps to the next value on each click.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    private final Component label;
    private final Function<T, Component> toText;
    private final List<T> values;
    private final OnValueChange<T> onChange;
    private T value;

    private CycleButton(int x, int y, int w, int h, Component label, Function<T, Component> toText,
                        List<T> values, T value, OnValueChange<T> onChange) {
        super(x, y, w, h, Component.empty());
        this.label = label;
        this.toText = toText;
        this.values = values;
        this.onChange = onChange;
        setValue(value);
    }

    public static <T> Builder<T> builder(Function<T, Component> toText, T initial) {
        return new Builder<>(toText, initial);
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        // ON and OFF are fixed literals here, whereas the public onOffBuilder uses the game's
        // translated on/off texts.
        return builder((Boolean b) -> Component.literal(b ? "ON" : "OFF"), initial).withValues(true, false);
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
        setMessage(Component.literal(label.getString() + ": ").append(toText.apply(value)));
    }

    @Override
    public void onClick(double mx, double my) {
        // A click here always steps forward; the public CycleButton steps back while Shift is
        // held.
        int i = values.indexOf(value);
        setValue(values.get((i + 1) % values.size()));
        onChange.onValueChange(this, value);
    }

    public static final class Builder<T> {
        private final Function<T, Component> toText;
        private final T initial;
        private List<T> values = List.of();

        private Builder(Function<T, Component> toText, T initial) {
            this.toText = toText;
            this.initial = initial;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public CycleButton<T> create(int x, int y, int w, int h, Component label, OnValueChange<T> onChange) {
            return new CycleButton<>(x, y, w, h, label, toText, values, initial, onChange);
        }
    }
}
