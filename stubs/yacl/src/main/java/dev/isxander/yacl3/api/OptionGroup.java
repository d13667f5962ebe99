// Stand-in for YACL's OptionGroup: a named, collapsible list of options.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class OptionGroup {
    private final Component name;
    private final OptionDescription description;
    private final List<Option<?>> options;
    private boolean collapsed;

    private OptionGroup(Component name, OptionDescription description, List<Option<?>> options, boolean collapsed) {
        this.name = name;
        this.description = description;
        this.options = options;
        this.collapsed = collapsed;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public Component name() { return name; }
    public OptionDescription description() { return description; }
    public List<Option<?>> options() { return options; }
    public boolean isCollapsed() { return collapsed; }
    public void setCollapsed(boolean collapsed) { this.collapsed = collapsed; }

    public static final class Builder {
        private Component name = Component.empty();
        private OptionDescription description = OptionDescription.EMPTY;
        private final List<Option<?>> options = new ArrayList<>();
        private boolean collapsed;

        public Builder name(Component name) { this.name = name; return this; }
        public Builder description(OptionDescription description) { this.description = description; return this; }
        public Builder collapsed(boolean collapsed) { this.collapsed = collapsed; return this; }
        public Builder option(Option<?> option) { options.add(option); return this; }

        /**
         * A group with no options builds here; YACL refuses to build an empty group.
         */
        public OptionGroup build() {
            return new OptionGroup(name, description, List.copyOf(options), collapsed);
        }
    }
}
