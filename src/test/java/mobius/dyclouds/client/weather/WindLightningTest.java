/*
 * Tests wind, its sound, lightning and wind on elytra gliding through a live game. Each test sets
 * fields of the game's config through reflection, runs frames or client ticks, then reads the
 * harness status output or the controllers' static getters. A singleplayer game from the sp
 * directory serves the class. The gliding test closes it, runs a second game from the mp
 * directory, then starts a new singleplayer game into the same static field. Tests put back the
 * config fields they changed once their assertions pass.
 */
package mobius.dyclouds.client.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.GameHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Wind and lightning, ticked by the game through DynamicCloudsClient.clientTick. */
class WindLightningTest {
    @TempDir
    static Path dir;
    private static GameHarness game;

    @BeforeAll
    static void start() throws Exception {
        // Both directories get the same config, so the singleplayer and multiplayer games start
        // alike.
        for (String d : List.of("sp", "mp")) {
            Files.createDirectories(dir.resolve(d + "/config"));
            Files.writeString(dir.resolve(d + "/config/dynamic-clouds.json"), "{\"cloudDistanceChunks\": 350, \"quality\": \"LOW\"}");
        }
        game = GameHarness.start("fabric", List.of(), "opengl", true, dir.resolve("sp"));
    }

    @AfterAll
    static void stop() throws Exception {
        game.close();
    }

    private static Object call(GameHarness g, String cls, String method) throws Exception {
        // Calls a public static no-argument method of a class from the game's loader.
        return g.classLoader().loadClass(cls).getMethod(method).invoke(null);
    }

    private static void set(GameHarness g, String name, Object value) throws Exception {
        Class<?> c = g.classLoader().loadClass("mobius.dyclouds.config.DynamicCloudsConfig");
        // Sets the field on the game's config instance.
        c.getField(name).set(c.getMethod("get").invoke(null), value);
    }

    private static void setMode(GameHarness g, String mode) throws Exception {
        Class<?> m = g.classLoader().loadClass("mobius.dyclouds.config.WeatherMode");
        set(g, "weatherMode", m.getField(mode).get(null));
    }

    /** One client tick of the game: level, player, sounds, then the end-of-tick listeners. */
    private static void tick(GameHarness g) throws Exception {
        Object mc = call(g, "net.minecraft.client.Minecraft", "getInstance");
        // Runs the game's tick directly, without drawing a frame.
        mc.getClass().getMethod("tick").invoke(mc);
    }

    private static float flash() throws Exception {
        return (float) call(game, "mobius.dyclouds.client.weather.LightningController", "flash");
    }

    private static float wind(String what) throws Exception {
        return (float) call(game, "mobius.dyclouds.client.weather.WindController", what);
    }

    @Test
    void windSoundFollowsTheWindThroughTheClientTick() throws Exception {
        set(game, "dynamicWind", false);
        set(game, "windSpeed", 12f);
        // With manual wind at 12, the wind sound plays at full volume and pitch 1.20 and loops.
        assertTrue(game.run("frames 6", "status").contains("sound dynamicclouds:wind volume 1.000 pitch 1.20 looping"));
        // Silent in a light breeze, yet still playing
        set(game, "windSpeed", 1f);
        assertTrue(game.run("frames 6", "status").contains("sound dynamicclouds:wind volume 0.000"));
        set(game, "windSound", false);
        // With the sound off, no wind sound line appears at all.
        assertFalse(game.run("frames 6", "status").contains("sound dynamicclouds:wind"));
        set(game, "windSound", true);
        set(game, "windSpeed", 1.5f);
        set(game, "dynamicWind", true);
    }

    @Test
    void stormStrikesFlashAndThunderThroughTheClientTick() throws Exception {
        set(game, "lightningRate", 3f);
        game.run("weather thunder", "frames 3");
        float maxFlash = 0f;
        String out = "";
        // Ticks up to 2000 times, stopping once thunder is heard, and records the flash on every
        // tick so its peak is kept.
        for (int i = 0; i < 2000 && !out.contains("sound dynamicclouds:thunder"); i++) {
            tick(game);
            maxFlash = Math.max(maxFlash, flash());
            out = game.run("status");
        }
        assertTrue(out.contains("sound dynamicclouds:thunder"), out);
        // The peak must reach 0.45.
        assertTrue(maxFlash >= 0.45f, "flash " + maxFlash);
        set(game, "lightningRate", 1f);
    }

    @Test
    void noStrikesWithFrequencyZeroLightningOffOrInClearWeather() throws Exception {
        // Each case starts from thunder, then takes away one condition: a rate of 0, lightning
        // off, or clear weather.
        String[][] cases = {{"lightningRate", "0"}, {"lightning", "false"}, {"weather", "clear"}};
        for (String[] c : cases) {
            game.run("weather thunder");
            if (c[0].equals("weather")) game.run("weather clear");
            else set(game, c[0], c[0].equals("lightning") ? (Object) false : (Object) 0f);
            game.run("frames 3");
            // The flash must stay exactly 0 on every one of the 1000 ticks.
            for (int i = 0; i < 1000; i++) {
                tick(game);
                assertEquals(0f, flash(), String.join(" ", c));
            }
            set(game, "lightningRate", 1f);
            set(game, "lightning", true);
        }
    }

    @Test
    void manualWindFromTheConfigDynamicWindFromTheWeather() throws Exception {
        set(game, "dynamicWind", false);
        set(game, "windSpeed", 3f);
        set(game, "windAngle", 90f);
        game.run("frames 3");
        // In manual mode speed and angle are taken straight from the config.
        assertEquals(3f, wind("speed"));
        assertEquals(90f, wind("angle"));
        set(game, "dynamicWind", true);
        setMode(game, "SUNNY");
        game.run("frames 3");
        // 500 ticks give the dynamic wind time to follow the sunny stage.
        for (int i = 0; i < 500; i++) tick(game);
        assertTrue(wind("speed") < 2.5f, "sunny wind " + wind("speed"));
        setMode(game, "STORM");
        game.run("frames 3");
        // The angle is taken before the storm ticks, so the check below sees how far it turned.
        float a0 = wind("angle");
        for (int i = 0; i < 500; i++) tick(game);
        assertTrue(wind("speed") > 4.5f, "storm wind " + wind("speed"));
        assertTrue(Math.abs(wind("angle") - a0) > 1f, "storm wind shifts");
        setMode(game, "AUTO");
    }

    /** The x velocity one tick of gliding gives, from rest, facing south. */
    private static double glideTick(GameHarness g) throws Exception {
        Object mc = call(g, "net.minecraft.client.Minecraft", "getInstance");
        Object p = mc.getClass().getField("player").get(mc);
        // The player is reset each call to the same place, at rest and facing yaw 0, so two calls
        // differ only in the config.
        p.getClass().getMethod("setPos", double.class, double.class, double.class).invoke(p, 0.5, 300.0, 0.5);
        p.getClass().getMethod("setDeltaMovement", double.class, double.class, double.class).invoke(p, 0.0, 0.0, 0.0);
        p.getClass().getMethod("setYRot", float.class).invoke(p, 0f);
        p.getClass().getMethod("setFallFlying", boolean.class).invoke(p, true);
        tick(g);
        Object v = p.getClass().getMethod("getDeltaMovement").invoke(p);
        // With wind from angle 0, any push shows in the x velocity, across the facing direction.
        return v.getClass().getField("x").getDouble(v);
    }

    private static void eastWind(GameHarness g, float strength) throws Exception {
        set(g, "dynamicWind", false);
        set(g, "windSpeed", 10f);
        set(g, "windAngle", 0f);
        set(g, "elytraWindStrength", strength);
    }

    @Test
    void glidingIsPushedAlongTheWindInSingleplayerOnly() throws Exception {
        eastWind(game, 2f);
        double pushed = glideTick(game);
        set(game, "elytraWind", false);
        double still = glideTick(game);
        // 1 % of the wind's 0.5 blocks a tick, twice over
        assertEquals(0.01, pushed - still, 1e-6);
        set(game, "elytraWind", true);
        set(game, "elytraWindStrength", 0f);
        // A strength of 0 gives the same velocity as elytra wind off.
        assertEquals(still, glideTick(game), 1e-9);
        // Stops fall flying before the config is put back.
        game.run("glide off");
        set(game, "elytraWindStrength", 1f);
        set(game, "dynamicWind", true);
        // One game at a time: closing one ends the window system under all
        game.close();
        try (GameHarness mp = GameHarness.start("fabric", List.of(), "opengl", false, dir.resolve("mp"))) {
            eastWind(mp, 2f);
            // In the multiplayer game the same wind leaves the glide as it is with no wind.
            assertEquals(still, glideTick(mp), 1e-9);
        } finally {
            // Runs even if the multiplayer check fails, so later tests and the class's stop still
            // find a singleplayer game.
            game = GameHarness.start("fabric", List.of(), "opengl", true, dir.resolve("sp"));
        }
    }
}
