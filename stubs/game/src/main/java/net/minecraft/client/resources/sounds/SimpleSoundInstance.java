// Stand-in for Minecraft's SimpleSoundInstance: a sound played once, at a place or for the listener.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, double x, double y, double z) {
        this(sound, source, volume, pitch, false, 0, false, x, y, z);
    }

    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, boolean looping,
            int delay, boolean relative, double x, double y, double z) {
        super(sound, source);
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.delay = delay;
        this.relative = relative;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A sound heard as if at the listener (UI, ambience). */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch, false, 0, true, 0, 0, 0);
    }

    public static SimpleSoundInstance forAmbientAddition(SoundEvent sound) {
        return new SimpleSoundInstance(sound, SoundSource.AMBIENT, 1f, 1f, false, 0, true, 0, 0, 0);
    }
}
