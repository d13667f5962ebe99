/*
 * Checks cloud shadows in one game shared by both tests, started at noon under a still FAIR_CLOUDY
 * sky and looking down. The first test reads the coverage texture back from the GPU and compares
 * each RGBA channel with the CPU field layerFieldC of the matching layer. The second test searches
 * a grid for one ground spot under solid cloud and one under clear sky, tracing the field along
 * the sun's slanted ray. It then teleports above each spot and compares the green channel with
 * shadows on and off. Both tests read the renderer's static fields fresh each time, so neither
 * depends on test order.
 */
package mobius.dyclouds.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import net.minecraft.client.main.GameHarness;
import net.minecraft.client.multiplayer.ClientLevel;

/** Cloud shadows: the coverage map that shadow_coverage.comp builds, and the pass that applies it. */
class CloudShadowTest {
    /**
     * The map is 1024 texels a side, each covering 6 blocks, so it spans 6144 blocks. Each layer
     * takes 12 floats in curLayerData.
     */
    private static final int SIZE = 1024, STRIDE = 12;
    private static final float TEXEL = 6f;
    private static GameHarness game;
    private static Class<?> renderer;
    private static Method fieldC;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("shadow-test");
        Files.createDirectories(dir.resolve("config"));
        // A fixed fair sky: no wind and no evolution, so cloud space is world space and stays still.
        Files.writeString(dir.resolve("config/dynamic-clouds.json"), "{\"cloudDistanceChunks\": 350, \"quality\": \"LOW\","
                + " \"weatherMode\": \"FAIR_CLOUDY\", \"dynamicWind\": false, \"windSpeed\": 0, \"cloudEvolutionSpeed\": 0}");
        // Starting with this config makes cloud space equal world space, so the field can be
        // sampled at plain world coordinates.
        game = GameHarness.start("--dir", dir.toString());
        // Noon: the sun stands at (0, 1, 0.35) before normalisation.
        game.run("time 6000", "look 0 90", "frames 3");
        // Both the renderer and CloudNoise are loaded through the game's loader, so the data read
        // is the running game's.
        renderer = game.classLoader().loadClass("mobius.dyclouds.client.render.gl.VoxelCloudRenderer");
        fieldC = game.classLoader().loadClass("mobius.dyclouds.client.render.CloudNoise")
                .getMethod("layerFieldC", float[].class, int.class, float.class, float.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // Closes the shared game once, after all tests.
        game.close();
    }

    /**
     * Reads only static fields of the renderer.
     */
    private static Object get(String name) throws Exception {
        Field f = renderer.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static float fieldC(int layer, float x, float z) throws Exception {
        // Reads curLayerData on each call, so the field follows the renderer's current layers.
        return (float) fieldC.invoke(null, get("curLayerData"), layer * STRIDE, x, z);
    }

    @Test
    void coverageMapHoldsEachLayersSilhouetteField() throws Exception {
        // 4 bytes per texel, one channel per layer.
        ByteBuffer tex = BufferUtils.createByteBuffer(SIZE * SIZE * 4);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, (int) get("coverageTex"));
        // Reads mip level 0 as unsigned RGBA bytes into tex.
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, tex);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        // The origin is read rather than assumed, so the check holds wherever the other test left
        // the camera.
        float ox = (float) get("coverageOriginX"), oz = (float) get("coverageOriginZ");
        // RGBA holds at most 4 layers; channels past the layer count must read 0.
        int layers = Math.min(4, (int) get("curLayerCount")), edges = 0;
        // The strides 37 and 41 give 28 rows by 25 columns, or 700 texels with 4 channels each.
        for (int tz = 3; tz < SIZE; tz += 37) {
            for (int tx = 5; tx < SIZE; tx += 41) {
                for (int l = 0; l < 4; l++) {
                    float want = 0f;
                    if (l < layers) {
                        // The texel's centre, and the field c stored as 0.5 + 2c
                        float c = fieldC(l, ox + (tx + 0.5f) * TEXEL, oz + (tz + 0.5f) * TEXEL);
                        // For example, c = 0.1 gives 0.7. Any c of 0.25 or more saturates to 1,
                        // and any c of -0.25 or less gives 0, so only c between about -0.225 and
                        // 0.225 counts as an edge.
                        want = Math.max(0f, Math.min(1f, 0.5f + 2f * c));
                        if (want > 0.05f && want < 0.95f) edges++;
                    }
                    // & 0xFF reads the byte as unsigned. The tolerance of 0.02 is about 5 steps of
                    // 255.
                    assertEquals(want, (tex.get((tz * SIZE + tx) * 4 + l) & 0xFF) / 255f, 0.02f,
                            "layer " + l + " at texel " + tx + "," + tz);
                }
            }
        }
        // Ensures partial values near outlines are tested, not just 0 and 1.
        assertTrue(edges > 20, "texels near the clouds' outlines: " + edges);
    }

    @Test
    void shadowPassDarkensTheGroundUnderACloudOnly() throws Exception {
        float[] layers = (float[]) get("curLayerData");
        int shaded = -1, clear = -1;
        // A grid of 63 columns, 16 blocks apart, starting at -500. The search stops once both
        // kinds of spot are found, or after 4000 tries.
        for (int k = 0; k < 4000 && (shaded < 0 || clear < 0); k++) {
            int x = (k % 63) * 16 - 500, z = (k / 63) * 16 - 500;
            double ground = ClientLevel.terrainHeight(x, z);
            if (ground > 90) continue;
            // Each layer's silhouette where the sun's ray from the ground meets its mid height,
            // with a margin of 8 blocks around it
            float min = 1f, max = -1f;
            for (int l = 0; l < Math.min(4, (int) get("curLayerCount")); l++) {
                // Float 0 is the layer's base and float 3 its height, capped at 800; base 180 with
                // height 40 gives 200.
                float mid = layers[l * STRIDE] + Math.min(layers[l * STRIDE + 3], 800f) * 0.5f;
                // The sun direction (0, 1, 0.35) moves a rising ray 0.35 in z per block of height;
                // ground 70 and mid 200 give z + 45.5.
                float qz = (float) (z + 0.35 * (mid - ground));
                for (int d = 0; d < 5; d++) {
                    // Five samples: the point itself, then ±8 in x and ±8 in z.
                    float c = fieldC(l, x + (d == 1 ? 8 : d == 2 ? -8 : 0), qz + (d == 3 ? 8 : d == 4 ? -8 : 0));
                    // The min comes from layer 0 alone, but the max comes from every layer. A
                    // shaded spot needs layer 0 solid at all five samples, and a clear spot needs
                    // every layer empty.
                    if (l == 0) min = Math.min(min, c);
                    max = Math.max(max, c);
                }
            }
            // The ±0.15 margins keep both spots away from cloud outlines.
            if (min > 0.15f && shaded < 0) shaded = k;
            if (max < -0.15f && clear < 0) clear = k;
        }
        assertTrue(shaded >= 0 && clear >= 0, "a place under a cloud and one under clear sky");
        // The live config object is changed by reflection, so the next frame uses the new setting.
        Object cfg = game.classLoader().loadClass("mobius.dyclouds.config.DynamicCloudsConfig").getMethod("get").invoke(null);
        Field shadows = cfg.getClass().getField("cloudShadows");
        float strength = cfg.getClass().getField("cloudShadowStrength").getFloat(cfg);
        for (int k : new int[] {shaded, clear}) {
            int x = (k % 63) * 16 - 500, z = (k / 63) * 16 - 500;
            // Teleports to the block's centre, 30 above the ground, and draws 2 frames before the
            // shot.
            game.run(String.format("tp %d.5 %d %d.5", x, (int) ClientLevel.terrainHeight(x, z) + 30, z), "frames 2");
            int with = game.screenshot().getRGB(427, 240);
            // Shadows are off for one frame and then turned back on, so the next spot and the
            // other test render with them.
            shadows.setBoolean(cfg, false);
            game.run("frames 1");
            int without = game.screenshot().getRGB(427, 240);
            shadows.setBoolean(cfg, true);
            // The green channel of the ground straight below the camera
            float ratio = ((with >> 8) & 0xFF) / (float) ((without >> 8) & 0xFF);
            // Under cloud, the ground keeps 1 - strength of its green (strength 0.4 gives 0.6 ±
            // 0.03); under clear sky it is unchanged.
            assertEquals(k == shaded ? 1f - strength : 1f, ratio, 0.03f, "place " + x + "," + z);
        }
    }
}
