// Stand-in for Minecraft's BuiltInRegistries: the game's registries, in the order they fill.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;

public final class BuiltInRegistries {
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(Registries.SOUND_EVENT);
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>(Registries.MOB_EFFECT);
    public static final List<Registry<?>> REGISTRIES = List.of(SOUND_EVENT, MOB_EFFECT);

    private BuiltInRegistries() {}
}
