// Stand-in for NeoForge's ModList: the containers of the loaded mods.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    /**
     * NeoForge's ModList has no add; here a repeated id keeps the container made first.
     */
    public ModContainer add(String id) { return mods.computeIfAbsent(id, ModContainer::new); }
    public Optional<ModContainer> getModContainerById(String id) { return Optional.ofNullable(mods.get(id)); }
    public boolean isLoaded(String id) { return mods.containsKey(id); }
    public Iterable<ModContainer> all() { return mods.values(); }
}
