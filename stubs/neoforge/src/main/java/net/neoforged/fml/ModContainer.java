// Stand-in for NeoForge's ModContainer: a mod's id, its mod event bus and its extension points.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.bus.api.EventBus;
import net.neoforged.bus.api.IEventBus;

public class ModContainer {
    private final String modId;
    /**
     * Every container here gets its own bus that is never null, whereas NeoForge's getEventBus may
     * return null.
     */
    private final IEventBus eventBus = new EventBus();
    private final Map<Class<?>, Object> extensions = new ConcurrentHashMap<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() { return modId; }
    public IEventBus getEventBus() { return eventBus; }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<? extends T> point, T extension) {
        extensions.put(point, extension);
    }

    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }
}
