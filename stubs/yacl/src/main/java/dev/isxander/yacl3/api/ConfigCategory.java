// Stand-in for YACL's ConfigCategory: a tab holding options of its own and groups.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public record ConfigCategory(Component name, List<Option<?>> options, List<OptionGroup> groups) {
    public static Builder createBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Component name = Component.empty();
        private final List<Option<?>> options = new ArrayList<>();
        private final List<OptionGroup> groups = new ArrayList<>();

        public Builder name(Component name) { this.name = name; return this; }
        public Builder option(Option<?> option) { options.add(option); return this; }
        public Builder group(OptionGroup group) { groups.add(group); return this; }

        /**
         * A category with no name builds here with empty text; YACL refuses a missing name.
         */
        public ConfigCategory build() {
            return new ConfigCategory(name, List.copyOf(options), List.copyOf(groups));
        }
    }
}
