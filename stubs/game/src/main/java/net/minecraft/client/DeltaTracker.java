// Stand-in for Minecraft's DeltaTracker: the frame's share of a game tick.
package net.minecraft.client;

public class DeltaTracker {
    private float partialTick;
    private float deltaTicks;
    private boolean paused;
    private float pausedPartialTick;

    /** Advances by the frame's length in ticks; returns how many whole ticks have elapsed. */
    public int advance(float ticks, boolean paused) {
        // The frame's length comes in as ticks. The game's tracker works it out from elapsed
        // milliseconds.
        if (paused && !this.paused) pausedPartialTick = partialTick;
        this.paused = paused;
        deltaTicks = ticks;
        partialTick += ticks;
        int whole = (int) partialTick;
        partialTick -= whole;
        return whole;
    }

    /** The partial tick; frozen while paused unless the caller ignores the pause. */
    public float getGameTimeDeltaPartialTick(boolean ignorePause) {
        return paused && !ignorePause ? pausedPartialTick : partialTick;
    }

    public float getGameTimeDeltaTicks() { return deltaTicks; }
    public float getRealtimeDeltaTicks() { return deltaTicks; }
}
