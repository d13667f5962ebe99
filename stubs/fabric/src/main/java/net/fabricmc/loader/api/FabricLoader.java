// Stand-in for Fabric Loader's FabricLoader: the game folder, the config folder, the mods and their
// entry points, as the loader stand-in found them.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FabricLoader {
    private static FabricLoader instance;
    private final Path gameDir;
    /** Mod id -> entry point key -> class names. */
    private final Map<String, Map<String, List<String>>> entrypoints = new LinkedHashMap<>();
    private final Map<String, Object> made = new LinkedHashMap<>();

    public FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
        instance = this;
    }

    public static FabricLoader getInstance() { return instance; }

    public Path getGameDir() { return gameDir; }
    public Path getConfigDir() { return gameDir.resolve("config"); }
    public boolean isModLoaded(String id) { return entrypoints.containsKey(id); }

    public void addMod(String id, Map<String, List<String>> points) { entrypoints.put(id, points); }

    /** The entry points of a key in mod order, each class made once and shared between keys. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (String id : entrypoints.keySet()) out.addAll(entrypointsOf(id, key, type));
        return out;
    }

    /** One mod's entry points of a key (as Fabric's entry point containers give them by provider). */
    public <T> List<T> entrypointsOf(String modId, String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (String cls : entrypoints.getOrDefault(modId, Map.of()).getOrDefault(key, List.of())) {
            Object o = made.computeIfAbsent(cls, c -> {
                try {
                    // Only no-argument constructors; Fabric's default adapter also takes
                    // Class::field and Class::method references.
                    return Class.forName(c, true, FabricLoader.class.getClassLoader()).getConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not create entry point " + c, e);
                }
            });
            out.add(type.cast(o));
        }
        return out;
    }
}
