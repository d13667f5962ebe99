/*
 * Provides NeoForge's config folder as the platform's configuration directory.
 */
package mobius.dyclouds.neoforge;

import java.nio.file.Path;

import mobius.dyclouds.platform.Platform;

import net.neoforged.fml.loading.FMLPaths;

public final class NeoForgePlatform extends Platform {
    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }
}
