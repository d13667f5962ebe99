/*
 * Supplies the Fabric loader's configuration directory as the platform's config location.
 */
package mobius.dyclouds.fabric;

import java.nio.file.Path;

import mobius.dyclouds.platform.Platform;

import net.fabricmc.loader.api.FabricLoader;

public final class FabricPlatform extends Platform {

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }
}
