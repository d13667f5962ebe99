// Stand-in for YACL's Option: a binding (default, getter, setter), a controller and a pending value that
// the screen edits; listeners fire when the pending value changes, and saving hands it to the setter.
package dev.isxander.yacl3.api;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import dev.isxander.yacl3.api.controller.ControllerBuilder;
import dev.isxander.yacl3.impl.OptionImpl;
import net.minecraft.network.chat.Component;

public interface Option<T> {
    static <T> Builder<T> createBuilder() {
        return new Builder<>();
    }

    Component name();
    OptionDescription description();
    ControllerBuilder<T> controller();
    /** The value shown and edited, not yet handed to the binding. */
    T pendingValue();
    boolean available();
    void setAvailable(boolean available);
    void addListener(BiConsumer<Option<T>, T> listener);
    /** Sets the pending value and tells the listeners when it changed. */
    void requestSet(T value);
    /** The reset: the binding's default becomes the pending value. */
    void requestSetDefault();
    /** The pending value differs from the binding's. */
    boolean changed();
    /** Hands a changed pending value to the binding's setter. */
    void applyValue();
    /** The pending value is read again from the binding. */
    void forgetPendingValue();

    public static final class Builder<T> {
        private Component name = Component.empty();
        private OptionDescription description = OptionDescription.EMPTY;
        private T def;
        private Supplier<T> getter;
        private Consumer<T> setter;
        private Function<Option<T>, ControllerBuilder<T>> controller;
        private boolean available = true;

        public Builder<T> name(Component name) { this.name = name; return this; }
        public Builder<T> description(OptionDescription description) { this.description = description; return this; }
        public Builder<T> available(boolean available) { this.available = available; return this; }

        public Builder<T> binding(T def, Supplier<T> getter, Consumer<T> setter) {
            this.def = def;
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        public Builder<T> controller(Function<Option<T>, ControllerBuilder<T>> controller) {
            this.controller = controller;
            return this;
        }

        public Option<T> build() {
            OptionImpl<T> o = new OptionImpl<>(name, description, def, getter, setter, available);
            o.setController(controller.apply(o));
            return o;
        }
    }
}
