// Stand-in for Minecraft's ClientLevel: a height-function terrain (hills and one steep mountain),
// weather levels, day time and sky light.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;

public class ClientLevel {
    /** The mountain: a steep cone north of spawn, its peak at MOUNTAIN_X/Z. */
    public static final double MOUNTAIN_X = 0, MOUNTAIN_Z = -160, MOUNTAIN_RADIUS = 100, MOUNTAIN_HEIGHT = 150;
    private long gameTime;
    private long dayTime = 6000L;
    private float rainLevel, oRainLevel, thunderLevel, oThunderLevel;

    /** The terrain surface at (x, z): rolling hills around y 64, plus the mountain. */
    public static double terrainHeight(double x, double z) {
        double h = 64 + 6 * Math.sin(x * 0.031) * Math.cos(z * 0.027) + 4 * Math.sin((x + z) * 0.047 + 1.3)
                + 2 * Math.cos(x * 0.11 - z * 0.07);
        double r = Math.hypot(x - MOUNTAIN_X, z - MOUNTAIN_Z);
        if (r < MOUNTAIN_RADIUS) h += MOUNTAIN_HEIGHT * Math.pow(1 - r / MOUNTAIN_RADIUS, 1.4);
        return h;
    }

    /** The y of the first free block above the column at (x, z), as the game's heightmaps give it. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored here, unlike Minecraft, where each type counts different
        // blocks as the surface.
        return (int) Math.floor(terrainHeight(x + 0.5, z + 0.5)) + 1;
    }

    /** Sky light 15 at or above the surface, 0 under it; no block light sources. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) return 0;
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) ? 15 : 0;
    }

    public void tick() {
        gameTime++;
        dayTime++;
        oRainLevel = rainLevel;
        oThunderLevel = thunderLevel;
    }

    public float getRainLevel(float partial) { return oRainLevel + (rainLevel - oRainLevel) * partial; }
    public float getThunderLevel(float partial) { return (oThunderLevel + (thunderLevel - oThunderLevel) * partial) * getRainLevel(partial); }
    public boolean isRaining() { return getRainLevel(1f) > 0.2f; }
    public boolean isThundering() { return getThunderLevel(1f) > 0.9f; }

    /** Sets the weather as the server's weather packets do: rain and thunder levels 0..1. */
    public void setWeather(float rain, float thunder) {
        rainLevel = oRainLevel = rain;
        thunderLevel = oThunderLevel = thunder;
    }

    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public long getOverworldClockTime() { return dayTime; }
    public void setDayTime(long t) { dayTime = t; }

    /** Plays a sound at a place for this client only (a delay of a tick per 40 blocks when asked). */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
        Minecraft mc = Minecraft.getInstance();
        int delay = 0;
        if (distanceDelay && mc.player != null) {
            delay = (int) (Math.sqrt(mc.player.distanceToSqr(x, y, z)) / 40.0);
        }
        mc.getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, false, delay, false, x, y, z));
    }
}
