package mobius.dyclouds.client.weather;

import java.util.Random;

import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.WeatherState;
import mobius.dyclouds.sound.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundSource;

/** Lightning in storms: random strikes that flash the sky, with thunder following each. */
public final class LightningController {
    /** Mean ticks between strikes at lightningRate 1: STORM, then ORCAN. */
    private static final float STORM_MEAN_TICKS = 160f, ORCAN_MEAN_TICKS = 70f;

    private static final Random RNG = new Random();
    private static float flash;
    /** Ticks until the pending thunder, -1 for none, and its volume. */
    private static int thunderIn = -1;
    private static float thunderVolume;

    private LightningController() {}

    /** Every client tick: fades the flash, plays due thunder and maybe strikes. */
    public static void tick(Minecraft mc) {
        if (mc.isPaused()) return;
        // Fades over a few ticks
        flash = flash < 0.03f ? 0f : flash * 0.6f;
        if (mc.level == null) {
            // Leaving the world drops any pending thunder.
            thunderIn = -1;
            return;
        }
        // Thunder plays on the tick the counter reaches 0, and the counter then rests at -1.
        if (thunderIn >= 0 && thunderIn-- == 0) thunder(mc);
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        WeatherState st = WeatherController.current();
        if (!cfg.lightning || cfg.lightningRate <= 0f || !cfg.weatherEnabled
                || (st != WeatherState.STORM && st != WeatherState.ORCAN)) return;
        float mean = st == WeatherState.ORCAN ? ORCAN_MEAN_TICKS : STORM_MEAN_TICKS;
        // The chance per tick is rate / mean: rate 1 in a storm gives 1/160, about one strike
        // every 8 seconds at 20 ticks a second.
        if (RNG.nextFloat() < cfg.lightningRate / mean) strike();
    }

    /** A strike at a random distance: nearer ones flash brighter and thunder sooner and louder. */
    private static void strike() {
        float near = RNG.nextFloat();
        // The max keeps a weaker strike from dimming a brighter flash that is still fading.
        flash = Math.max(flash, 0.45f + 0.55f * near);
        // Sound takes about 3 seconds a kilometre; 8 to 60 ticks here
        int delay = 8 + (int) ((1f - near) * 52f);
        // Only one thunder waits at a time, and a sooner strike replaces it along with its volume.
        if (thunderIn < 0 || delay < thunderIn) {
            thunderIn = delay;
            thunderVolume = 0.4f + 0.6f * near;
        }
    }

    private static void thunder(Minecraft mc) {
        LocalPlayer p = mc.player;
        // Without the sound or a player, the thunder is skipped.
        if (ModSounds.THUNDER == null || p == null) return;
        mc.level.playLocalSound(p.getX(), p.getY(), p.getZ(), ModSounds.THUNDER, SoundSource.WEATHER, thunderVolume,
                0.8f + RNG.nextFloat() * 0.2f, false);
    }

    /** Flash brightness 0..1; 0 when no strike is fading. */
    public static float flash() {
        return flash;
    }
}
