package mobius.dyclouds.client.weather;

import java.util.Random;

import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.WeatherState;
import mobius.dyclouds.sound.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * The wind: manual from the config, or evolving on its own with the sky stage. Drives the cloud
 * drift, the wind sound and the push on a gliding player.
 */
public final class WindController {
    /** Wind speed below which the wind sound is silent, blocks per second. */
    private static final float BREEZE = 2f;
    /** Wind speed at which the wind sound is at full volume. */
    private static final float GALE = 10f;

    private static final Random RNG = new Random();
    /**
     * A negative speed means the wind has not been seeded yet. The first tick copies the manual
     * values into speed and angle.
     */
    private static float speed = -1f, angle;
    /** Gust factor around the stage's mean speed, and the direction's turn rate in degrees a tick. */
    private static float gust, turn;
    private static WindSound sound;

    private WindController() {}

    /** Every client tick: evolves the wind, pushes a gliding player, and keeps the wind sound. */
    public static void tick(Minecraft mc) {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        // Leaving the world stops the sound, but speed and angle are kept. A dynamic wind
        // therefore resumes from where it was.
        if (mc.level == null) {
            stopSound(mc);
            return;
        }
        // While paused, the wind neither evolves nor pushes, and the sound is left as it is.
        if (mc.isPaused()) return;
        // Dynamic wind starts from the manual values and evolves from there
        if (!cfg.dynamicWind || speed < 0f) {
            speed = cfg.windSpeed;
            angle = cfg.windAngle;
        } else evolve(WeatherController.current());
        pushGlider(mc, cfg);
        if (!cfg.windSound || ModSounds.WIND == null) stopSound(mc);
        else if (sound == null || !mc.getSoundManager().isActive(sound)) {
            sound = new WindSound();
            mc.getSoundManager().play(sound);
        }
    }

    /** Mean speed (blocks/s), gustiness and direction shifting under each stage: calm when fair, wild in storms. */
    private static void evolve(WeatherState st) {
        float mean, gusty, shift;
        switch (st) {
            case EXTREMELY_SUNNY -> { mean = 0.8f; gusty = 0.1f; shift = 0.02f; }
            case SUNNY -> { mean = 1.2f; gusty = 0.15f; shift = 0.03f; }
            case FAIR_CLOUDY -> { mean = 2.2f; gusty = 0.2f; shift = 0.05f; }
            case RAIN -> { mean = 4f; gusty = 0.3f; shift = 0.1f; }
            case STORM -> { mean = 7.5f; gusty = 0.45f; shift = 0.4f; }
            default -> { mean = 11f; gusty = 0.5f; shift = 0.6f; }
        }
        // Gusts and turns are random walks pulled back toward calm
        gust += (RNG.nextFloat() - 0.5f) * gusty * 0.3f - gust * 0.05f;
        turn += (RNG.nextFloat() - 0.5f) * shift - turn * 0.05f;
        // The speed eases toward the gusting mean over a few seconds, so a stage change builds up
        speed += (mean * Math.max(0.2f, 1f + gust) - speed) * 0.02f;
        // The double modulo keeps the angle in [0, 360) after a negative turn. For example, -5
        // becomes 355.
        angle = ((angle + turn) % 360f + 360f) % 360f;
    }

    /**
     * Singleplayer only: a gliding player is pushed along the wind. With the elytra's drag of 1%
     * a tick, a push of 1% of the wind's velocity carries the glider with the wind; gusts buffet.
     */
    private static void pushGlider(Minecraft mc, DynamicCloudsConfig cfg) {
        LocalPlayer p = mc.player;
        // Any one of these failing means no push, so a multiplayer client never moves the player.
        if (!cfg.elytraWind || p == null || !p.isFallFlying() || !mc.hasSingleplayerServer()) return;
        // Blocks per second divided by 20 gives blocks per tick. With a speed of 10 and a strength
        // of 1, k is 0.005 added to the velocity each tick.
        double k = speed() / 20.0 * 0.01 * cfg.elytraWindStrength;
        double rad = Math.toRadians(angle());
        // The vertical buffet grows with |gust| and speed, and is zero when there is no gust.
        double buffet = (RNG.nextDouble() - 0.5) * Math.abs(gust) * speed() / 20.0 * 0.2 * cfg.elytraWindStrength;
        Vec3 v = p.getDeltaMovement();
        p.setDeltaMovement(new Vec3(v.x + Math.cos(rad) * k, v.y + buffet, v.z + Math.sin(rad) * k));
    }

    private static void stopSound(Minecraft mc) {
        // Dropping the reference makes the next tick start a fresh instance.
        if (sound != null) mc.getSoundManager().stop(sound);
        sound = null;
    }

    /** Current wind speed in blocks per second. */
    public static float speed() {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        // When dynamic wind is off or not yet seeded, the manual values are reported.
        return !cfg.dynamicWind || speed < 0f ? cfg.windSpeed : speed;
    }

    /** Current wind direction in degrees; the drift runs along (cos, sin) of it in x and z. */
    public static float angle() {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        return !cfg.dynamicWind || speed < 0f ? cfg.windAngle : angle;
    }

    /** The wind loop: silent in a light breeze, full in a gale. */
    private static final class WindSound extends AbstractTickableSoundInstance {
        WindSound() {
            super(ModSounds.WIND, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            looping = true;
            relative = true;
            // Running tick() here sets volume and pitch before the first play, so the sound never
            // starts at the defaults.
            tick();
        }

        @Override
        public void tick() {
            // For example, a speed of 6 gives (6 − 2) / 8 = 0.5 volume and a pitch of 1.0. Below 2
            // the sound is silent, and from 10 up it is at full volume.
            volume = Math.max(0f, Math.min(1f, (speed() - BREEZE) / (GALE - BREEZE)));
            pitch = 0.8f + 0.4f * volume;
        }

        /** Keeps playing while silent, so it swells again when the wind picks up. */
        @Override
        public boolean canStartSilent() {
            return true;
        }
    }
}
