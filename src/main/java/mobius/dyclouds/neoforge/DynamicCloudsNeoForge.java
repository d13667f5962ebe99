/*
 * Sets up the mod on NeoForge's common side. The constructor installs the NeoForge platform, runs
 * shared initialisation, then listens for registry events so the mod's sounds are registered with
 * the sound event registry.
 */
package mobius.dyclouds.neoforge;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.platform.Platform;
import mobius.dyclouds.sound.ModSounds;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.RegisterEvent;

@Mod(DynamicCloudsNeoForge.NEO_ID)
public final class DynamicCloudsNeoForge {

    public static final String NEO_ID = "dynamicclouds";

    public DynamicCloudsNeoForge(IEventBus modBus, ModContainer container) {
        Platform.install(new NeoForgePlatform());
        DynamicClouds.init();
        modBus.addListener((RegisterEvent event) -> {
            if (event.getRegistryKey().equals(Registries.SOUND_EVENT)) {
                // Each name ModSounds hands over is built into one SoundEvent, which both the
                // registry supplier and the return value share.
                ModSounds.register(name -> {
                    SoundEvent sound = ModSounds.create(name);
                    event.register(Registries.SOUND_EVENT, ModSounds.id(name), () -> sound);
                    return sound;
                });
            }
        });
    }
}
