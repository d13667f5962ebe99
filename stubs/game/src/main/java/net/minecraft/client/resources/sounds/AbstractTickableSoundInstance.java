// Stand-in for Minecraft's AbstractTickableSoundInstance: a tickable sound that can stop itself.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source) {
        super(sound, source);
    }

    /**
     * Drops the random source, which Minecraft keeps to pick the sound's variant.
     */
    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, net.minecraft.util.RandomSource random) {
        super(sound, source);
    }

    @Override
    public boolean isStopped() { return stopped; }

    protected final void stop() {
        stopped = true;
        looping = false;
    }
}
