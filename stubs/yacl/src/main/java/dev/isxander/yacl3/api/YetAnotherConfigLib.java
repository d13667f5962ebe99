// Stand-in for YACL's YetAnotherConfigLib: a title, categories and a save hook, turned into a working screen.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;

import dev.isxander.yacl3.gui.YACLScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class YetAnotherConfigLib {
    private final Component title;
    private final List<ConfigCategory> categories;
    private final Runnable saveFunction;

    private YetAnotherConfigLib(Component title, List<ConfigCategory> categories, Runnable saveFunction) {
        this.title = title;
        this.categories = categories;
        this.saveFunction = saveFunction;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public Component title() { return title; }
    public List<ConfigCategory> categories() { return categories; }

    /** Every option of every category, in screen order. */
    public List<Option<?>> allOptions() {
        List<Option<?>> all = new ArrayList<>();
        for (ConfigCategory c : categories) {
            all.addAll(c.options());
            for (OptionGroup g : c.groups()) all.addAll(g.options());
        }
        return all;
    }

    /** Hands each changed value to its binding's setter, runs the save hook, then re-reads every option. */
    public void save() {
        for (Option<?> o : allOptions()) o.applyValue();
        saveFunction.run();
        for (Option<?> o : allOptions()) o.forgetPendingValue();
    }

    public Screen generateScreen(Screen parent) {
        return new YACLScreen(this, parent);
    }

    public static final class Builder {
        private Component title = Component.empty();
        private final List<ConfigCategory> categories = new ArrayList<>();
        private Runnable save = () -> {};

        public Builder title(Component title) { this.title = title; return this; }
        public Builder category(ConfigCategory category) { categories.add(category); return this; }
        public Builder save(Runnable save) { this.save = save; return this; }

        /**
         * An unset title and an empty category list build here; YACL refuses to build without a
         * title or without any category.
         */
        public YetAnotherConfigLib build() {
            return new YetAnotherConfigLib(title, List.copyOf(categories), save);
        }
    }
}
