// Stand-in for YACL's ButtonOption: a row whose button runs an action with the screen.
package dev.isxander.yacl3.api;

import java.util.function.BiConsumer;

import dev.isxander.yacl3.gui.YACLScreen;
import dev.isxander.yacl3.impl.ButtonOptionImpl;
import net.minecraft.network.chat.Component;

public interface ButtonOption extends Option<BiConsumer<YACLScreen, ButtonOption>> {
    static Builder createBuilder() {
        return new Builder();
    }

    BiConsumer<YACLScreen, ButtonOption> action();

    final class Builder {
        private Component name = Component.empty();
        private Component text = Component.literal("Execute");
        private BiConsumer<YACLScreen, ButtonOption> action = (s, o) -> {};

        public Builder name(Component name) { this.name = name; return this; }
        public Builder text(Component text) { this.text = text; return this; }
        public Builder action(BiConsumer<YACLScreen, ButtonOption> action) { this.action = action; return this; }

        /**
         * Unset name and action build here as empty text and a no-op; YACL refuses either when
         * missing.
         */
        public ButtonOption build() {
            return new ButtonOptionImpl(name, text, action);
        }
    }
}
