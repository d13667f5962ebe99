/*
 * Fabric common entry point: installs the Fabric platform, runs shared initialization, then
 * registers the mod's sounds.
 */
package mobius.dyclouds.fabric;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.platform.Platform;
import mobius.dyclouds.sound.ModSounds;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;

public final class DynamicCloudsFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        Platform.install(new FabricPlatform());
        DynamicClouds.init();

        // The callback receives each sound name and registers the event built from it under its
        // matching id.
        ModSounds.register(name -> Registry.register(
            BuiltInRegistries.SOUND_EVENT,
            ModSounds.id(name),
            ModSounds.create(name)));
    }
}
