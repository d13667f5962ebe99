// Stand-in for NeoForge's RegisterEvent: fired on each mod bus once for each registry; registrations
// for other registries than the event's are ignored.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
    private static final Logger LOGGER = LoggerFactory.getLogger("NeoForge");
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registry.key(); }

    public Registry<?> getRegistry() { return registry; }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, Identifier id, Supplier<T> value) {
        if (!key.equals(registry.key())) return;
        Registry.register((Registry<T>) registry, id, value.get());
        LOGGER.info("Registered {} in {}", id, key.location());
    }
}
