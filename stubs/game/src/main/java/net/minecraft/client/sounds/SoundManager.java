// Stand-in for Minecraft's SoundManager: plays nothing aloud, but keeps what is playing and ticks it.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    /** A one-shot sound lasts this many ticks (the silent placeholders have no length to read). */
    public static final int ONE_SHOT_TICKS = 40;
    /** Playing sounds, with the ticks each has left (looping and tickable ones: until stopped). */
    private final Map<SoundInstance, Integer> playing = new IdentityHashMap<>();

    public void play(SoundInstance sound) {
        if (sound.getVolume() <= 0f && !sound.canStartSilent()) return;
        playing.put(sound, sound.getDelay() + ONE_SHOT_TICKS);
    }

    /**
     * Skips the silent-start check in play; in Minecraft a delayed sound still goes through that
     * check when it starts.
     */
    public void playDelayed(SoundInstance sound, int delayTicks) {
        playing.put(sound, delayTicks + ONE_SHOT_TICKS);
    }

    public boolean isActive(SoundInstance sound) { return playing.containsKey(sound); }

    public void stop(SoundInstance sound) { playing.remove(sound); }

    public void stop() { playing.clear(); }

    /** Ticks tickable sounds, drops stopped ones and one-shots that have run out. */
    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance s : new ArrayList<>(playing.keySet())) {
            if (s instanceof TickableSoundInstance t) t.tick();
            int left = playing.get(s) - 1;
            boolean ended = s instanceof TickableSoundInstance t ? t.isStopped() : !s.isLooping() && left <= 0;
            if (ended) playing.remove(s);
            else playing.put(s, left);
        }
    }

    public List<SoundInstance> playing() { return new ArrayList<>(playing.keySet()); }
}
