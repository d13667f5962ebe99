// Stand-in for Minecraft's SoundInstance: one sound being played.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    Identifier getLocation();
    SoundSource getSource();
    float getVolume();
    float getPitch();
    boolean isLooping();
    int getDelay();
    double getX();
    double getY();
    double getZ();

    /** Whether the sound starts even at volume 0 (the engine skips a silent start otherwise). */
    default boolean canStartSilent() { return false; }

    static net.minecraft.util.RandomSource createUnseededRandom() { return net.minecraft.util.RandomSource.create(); }
}
