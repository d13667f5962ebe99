// Stand-in for YACL's OptionImpl: a binding (default, getter, setter), a controller and a pending value that
// the screen edits; listeners fire when the pending value changes, and saving hands it to the setter.
package dev.isxander.yacl3.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.controller.ControllerBuilder;
import net.minecraft.network.chat.Component;

public class OptionImpl<T> implements Option<T> {
    private final Component name;
    private final OptionDescription description;
    private final T defaultValue;
    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private final List<BiConsumer<Option<T>, T>> listeners = new ArrayList<>();
    private ControllerBuilder<T> controller;
    private boolean available;
    private T pending;

    public OptionImpl(Component name, OptionDescription description, T defaultValue, Supplier<T> getter,
                     Consumer<T> setter, boolean available) {
        this.name = name;
        this.description = description;
        this.defaultValue = defaultValue;
        this.getter = getter;
        this.setter = setter;
        this.available = available;
        this.pending = getter.get();
    }

    @Override
    public Component name() { return name; }
    @Override
    public OptionDescription description() { return description; }
    @Override
    public ControllerBuilder<T> controller() { return controller; }
    public void setController(ControllerBuilder<T> controller) { this.controller = controller; }
    @Override
    public T pendingValue() { return pending; }
    @Override
    public boolean available() { return available; }
    @Override
    public void setAvailable(boolean available) { this.available = available; }

    @Override
    public void addListener(BiConsumer<Option<T>, T> listener) {
        listeners.add(listener);
    }

    /** Sets the pending value (shown, not yet saved) and tells the listeners when it changed. */
    @Override
    public void requestSet(T value) {
        if (Objects.equals(value, pending)) return;
        pending = value;
        for (BiConsumer<Option<T>, T> l : List.copyOf(listeners)) l.accept(this, value);
    }

    /** The reset: the binding's default becomes the pending value. */
    @Override
    public void requestSetDefault() {
        requestSet(defaultValue);
    }

    @Override
    public boolean changed() {
        return !Objects.equals(pending, getter.get());
    }

    @Override
    public void applyValue() {
        if (changed()) setter.accept(pending);
    }

    @Override
    public void forgetPendingValue() {
        pending = getter.get();
    }
}
