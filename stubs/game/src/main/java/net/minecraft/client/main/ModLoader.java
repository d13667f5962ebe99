// Stand-in launcher part: what the start asks of the chosen loader stand-in (found through
// META-INF/services in the loader's jar).
package net.minecraft.client.main;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

public interface ModLoader {
    /** The loader's name as given at the start ("fabric", "neoforge"). */
    String name();

    /** Reads the mods' metadata from the class loader; gives their mixin config names. */
    List<String> discover(ClassLoader loader, Path gameDir) throws Exception;

    /** Constructs / initialises the mods and hooks the loader's tick event onto the client. */
    void initMods(Minecraft minecraft) throws Exception;
}
