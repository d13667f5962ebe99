// Stand-in for Minecraft's SoundEvent: a sound's id and its audible range.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvent {
    private final Identifier location;
    private final float fixedRange;

    private SoundEvent(Identifier location, float fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    /** Range follows the volume (16 blocks at volume 1). */
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location, -1f);
    }

    public static SoundEvent createFixedRangeEvent(Identifier location, float range) {
        return new SoundEvent(location, range);
    }

    public Identifier location() { return location; }

    public float getRange(float volume) {
        // A fixed range of 0 or less falls back to the variable range here, whereas Minecraft
        // returns any fixed range as given.
        return fixedRange > 0 ? fixedRange : (volume > 1f ? 16f * volume : 16f);
    }

    @Override
    public String toString() { return "SoundEvent[" + location + "]"; }
}
