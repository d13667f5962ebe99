package mobius.dyclouds.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import mobius.dyclouds.platform.Platform;

import net.minecraft.client.main.GameHarness;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Far LOD terrain (Distant Horizons in slot 0, Voxy in slot 1) hides the clouds behind it. */
class LodDepthTest {
    @ParameterizedTest
    @CsvSource({"dh, 0", "voxy, 1"})
    void lodTerrainHidesTheCloudsBehindItAndNothingElse(String mod, int slot) throws Exception {
        // The config file is written before the game starts so that the first load reads it. Zero
        // wind and zero evolution speed keep the clouds the same between screenshots, so only the
        // setting that was toggled changes the pixels.
        Path dir = Files.createTempDirectory("loddepth-test");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/dynamic-clouds.json"), "{\"cloudDistanceChunks\": 350, \"quality\": \"LOW\","
                + " \"dynamicWind\": false, \"windSpeed\": 0, \"cloudEvolutionSpeed\": 0, \"cloudShadows\": false}");
        try (GameHarness game = GameHarness.start("--mods", mod, "--dir", dir.toString())) {
            ClassLoader cl = game.classLoader();
            // These classes come from the game's class loader; a class of the same name on the
            // test's own class path would have separate static state.
            Class<?> lod = cl.loadClass("mobius.dyclouds.compat.LodDepth");
            // The CSV mod name ("dh" or "voxy") is also the name of the static flag field on
            // ModLoaded.
            Field loaded = cl.loadClass("mobius.dyclouds.compat.ModLoaded").getDeclaredField(mod);
            loaded.setAccessible(true);
            Object cfg = cl.loadClass("mobius.dyclouds.config.DynamicCloudsConfig").getMethod("get").invoke(null);
            // On the ground (so that frames repeat), 200 blocks before the ridge of far terrain, with
            // clouds in front of it and behind it.
            game.run("tp 0 69.44 800", "look 0 -3", "frames 20");
            // After 20 frames the LOD depth for this slot must be live before the reference
            // screenshot is taken.
            assertTrue((boolean) lod.getMethod("active", int.class).invoke(null, slot));
            if (mod.equals("dh")) assertEquals(false, dhCloudsSetting(cl), "DH's own clouds off while ours are on");
            BufferedImage hidden = game.screenshot();
            // The same frame without the LOD depth, then without the clouds.
            loaded.set(null, false);
            game.run("frames 1");
            BufferedImage shown = game.screenshot();
            // The flag is restored before clouds are switched off, so the bare shot differs from
            // the hidden shot only by the clouds.
            loaded.set(null, true);
            cfg.getClass().getField("enabled").setBoolean(cfg, false);
            game.run("frames 1");
            BufferedImage bare = game.screenshot();

            // changed counts pixels that differ between hidden and shown; bareShown counts those
            // of them that match bare; inFront counts non-sky pixels of bare that differ in
            // hidden, meaning clouds drawn over terrain.
            int changed = 0, bareShown = 0, inFront = 0;
            for (int y = 0; y < bare.getHeight(); y++) {
                for (int x = 0; x < bare.getWidth(); x++) {
                    int h = hidden.getRGB(x, y), b = bare.getRGB(x, y);
                    if (!sky(b) && !near(h, b)) inFront++;
                    // inFront is counted before this skip, so it covers every pixel, not only the
                    // changed ones.
                    if (near(h, shown.getRGB(x, y))) continue;
                    changed++;
                    // A cloud that the LOD depth hid must have LOD terrain behind it, so the bare
                    // frame cannot be sky there.
                    assertFalse(sky(b), "a cloud hidden where no LOD terrain is, at " + x + "," + y);
                    if (near(h, b)) bareShown++;
                }
            }
            assertTrue(changed > 2000, "clouds behind the LOD terrain hidden: " + changed);
            // This allows a 10% margin: with 3000 changed pixels, more than 2700 must match the
            // bare frame.
            assertTrue(bareShown > changed * 0.9, "the LOD terrain shows there: " + bareShown + " of " + changed);
            assertTrue(inFront > 5000, "clouds in front of the LOD terrain stay: " + inFront);

            // With Enabled off a poll (the cloud pass no longer runs one) leaves nothing active, and
            // DH's own clouds are on again.
            lod.getMethod("poll").invoke(null);
            assertFalse((boolean) lod.getMethod("active").invoke(null));
            if (mod.equals("dh")) assertEquals(true, dhCloudsSetting(cl));
        }
    }

    /** DH's own clouds setting, as its config API reads it. */
    private static Object dhCloudsSetting(ClassLoader cl) throws Exception {
        Object configs = cl.loadClass("com.seibel.distanthorizons.api.DhApi$Delayed").getField("configs").get(null);
        Object graphics = configs.getClass().getMethod("graphics").invoke(configs);
        Object generic = graphics.getClass().getMethod("genericRendering").invoke(graphics);
        Object clouds = generic.getClass().getMethod("cloudRenderingEnabled").invoke(generic);
        return cl.loadClass("com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue").getMethod("getValue")
                .invoke(clouds);
    }

    /** The sky is blue; the terrain, near and far, is green or grey. */
    private static boolean sky(int rgb) {
        // Blue minus red above 60 counts as sky. For example, 0x78A7FF gives 255 - 120 = 135,
        // which is sky, while grey 0x808080 gives 0.
        return (rgb & 0xFF) - (rgb >> 16 & 0xFF) > 60;
    }

    /**
     * Compares blue, green and red (shifts 0, 8 and 16) within 6 levels each and ignores alpha. A
     * red difference of 6 still matches; a difference of 7 does not.
     */
    private static boolean near(int a, int b) {
        for (int s = 0; s < 24; s += 8) {
            if (Math.abs((a >> s & 0xFF) - (b >> s & 0xFF)) > 6) return false;
        }
        return true;
    }

    @Test
    void modeFollowsTheSignOfM22UntilAForcedModeThatPollClears() throws Exception {
        Path dir = Files.createTempDirectory("loddepth-test");
        Platform.install(new Platform() {
            @Override
            public Path configDir() {
                return dir;
            }
        });
        // The test changes this returned matrix in place and expects mode to read the same object.
        Matrix4f proj = LodDepth.proj(LodDepth.SLOT_VOXY);
        // A negative m22, as in an ordinary forward perspective, gives mode 1. A zero m22 gives
        // mode 2.
        proj.m22(-1.0027f);
        assertEquals(1, LodDepth.mode(LodDepth.SLOT_VOXY), "forward depth");
        proj.m22(0f);
        assertEquals(2, LodDepth.mode(LodDepth.SLOT_VOXY), "reverse depth");
        LodDepth.setForcedMode(LodDepth.SLOT_VOXY, 1);
        assertEquals(1, LodDepth.mode(LodDepth.SLOT_VOXY), "forced");
        // The poll drops the forced mode, so the m22 of 0 set earlier decides the mode again.
        LodDepth.poll();
        assertEquals(2, LodDepth.mode(LodDepth.SLOT_VOXY), "the forced mode lasts until the next poll");
    }
}
