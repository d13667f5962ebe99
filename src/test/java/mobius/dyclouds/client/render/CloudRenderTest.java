/*
 * Renders a fixed sky while looking straight up, then checks the frame against an independent CPU
 * ray march through CloudNoise.layerCloud. The config turns off weather, evolution, wind and
 * terrain, so the cloud field holds still between the render and the check. Private static fields
 * of the renderer give the layer data, the band's cells, the camera, the wind offsets and the
 * frame's matrices. Each sampled pixel is unprojected to a ray, and the ray is marched through the
 * band's cells. A pixel counts as sure cloud when all nine nearby rays hit and as sure sky when
 * none do; mixed pixels are skipped. Sure cloud must differ from the sky colour, and sure sky must
 * match it.
 */
package mobius.dyclouds.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.main.GameHarness;

/** The OpenGL cloud pass: the frames it draws through the woven LevelRenderer. */
class CloudRenderTest {

    @Test
    void framesShowCloudWhereLayerCloudPutsItAndSkyWhereItPutsAir(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/dynamic-clouds.json"), "{\"cloudDistanceChunks\": 350, \"quality\": \"LOW\","
                + " \"weatherEnabled\": false, \"previewType\": \"CUMULUS\", \"cloudEvolutionSpeed\": 0,"
                + " \"dynamicWind\": false, \"windSpeed\": 0, \"terrainInteraction\": false}");
        try (GameHarness game = GameHarness.start("--dir", dir.toString())) {
            // A pitch of -90 points the camera up, which matches skipping rays that do not rise.
            game.run("look 0 -90", "frames 40");
            BufferedImage shot = game.screenshot();
            ClassLoader cl = game.classLoader();
            Class<?> renderer = cl.loadClass("mobius.dyclouds.client.render.gl.VoxelCloudRenderer");
            Method layerCloud = cl.loadClass("mobius.dyclouds.client.render.CloudNoise")
                    .getMethod("layerCloud", float[].class, int.class, float.class, float.class, float.class);
            // get with a Class owner reads a static field.
            float[] layers = (float[]) get(renderer, "curLayerData");
            int[] bands = (int[]) get(renderer, "lastBandsSig");
            // The test takes the three ints as band bottom, top and cell size; with {180, 240, 8},
            // yLo = floor(22.5) * 8 = 176 and yHi = 240 + 32 = 272.
            assertEquals(3, bands.length, "one band of cells");
            float scale = bands[2], yLo = (float) Math.floor(bands[0] / scale) * scale, yHi = bands[1] + 4 * scale;
            Object cam = get(renderer, "frameCameraPos");
            // Subtracting the wind offsets moves the camera into cloud space, the space where
            // layerCloud is evaluated.
            float cx = (float) ((double) get(cam, "x") - (double) get(renderer, "windOffX"));
            float cy = (float) (double) get(cam, "y");
            float cz = (float) ((double) get(cam, "z") - (double) get(renderer, "windOffZ"));
            // Pixel to cloud space: the inverse of the frame's projection and view, camera at the origin
            Matrix4f unproject = new Matrix4f((Matrix4f) get(renderer, "frameProjection"))
                    .mul((Matrix4f) get(renderer, "frameView")).invert();
            int w = shot.getWidth(), h = shot.getHeight();
            // The memo is keyed by the cell centre, so overlapping rays evaluate each cell's
            // layerCloud only once.
            Map<String, Boolean> cells = new HashMap<>();
            // The sky colour the game clears to
            Object level = get(cl.loadClass("net.minecraft.client.Minecraft").getMethod("getInstance").invoke(null), "level");
            // skyColor with partial tick 1 gives RGB floats in 0..1.
            float[] s = (float[]) cl.loadClass("net.minecraft.client.renderer.LevelRenderer")
                    .getMethod("skyColor", level.getClass(), float.class).invoke(null, level, 1f);
            // The colour is packed as 0xRRGGBB so it compares channel by channel with getRGB.
            int sky = Math.round(s[0] * 255) << 16 | Math.round(s[1] * 255) << 8 | Math.round(s[2] * 255);
            int cloudPixels = 0, skyPixels = 0, wrongCloud = 0, wrongSky = 0;
            // Starting 12 pixels in from each edge, with a step of 6, keeps the 12-pixel ring
            // inside the image.
            for (int py = 12; py < h - 12; py += 6) {
                for (int px = 12; px < w - 12; px += 6) {
                    // Rays through the pixel and a ring 12 pixels around it (jagged outlines waver): all in
                    // cloud, or all in air
                    int hits = 0;
                    for (int k = 0; k < 9; k++) {
                        // k runs 0..8 over offsets (k%3-1, k/3-1) times 12; k=0 gives (-12, -12),
                        // and k=4 is the pixel itself.
                        int qx = px + (k % 3 - 1) * 12, qy = py + (k / 3 - 1) * 12;
                        // Pixel to NDC: the y axis is flipped because image rows go down, and
                        // depth 0.5 picks a point on the ray. With the camera at the origin, that
                        // point is the ray's direction.
                        Vector4f d = unproject.transform(new Vector4f(2f * (qx + 0.5f) / w - 1, 1 - 2f * (qy + 0.5f) / h, 0.5f, 1));
                        // Perspective divide.
                        d.div(d.w);
                        // A ray that is level or falls never reaches the band, so it counts as a
                        // miss.
                        if (d.y <= 0) continue;
                        // March the layer's cells from the band's bottom to its top, as the mesher lays them
                        for (float t = (yLo - cy) / d.y; t * d.y + cy < yHi; t += scale / 4 / d.length()) {
                            // Each step moves scale/4 blocks along the ray (scale 8 gives 2
                            // blocks), and each sample snaps to its cell centre.
                            float x = cell(cx + t * d.x, scale), y = cell(cy + t * d.y, scale), z = cell(cz + t * d.z, scale);
                            // The first solid cell ends this ray's march; each ray adds at most
                            // one hit.
                            if (cells.computeIfAbsent(x + "," + y + "," + z, kk -> call(layerCloud, layers, x, y, z))) {
                                hits++;
                                break;
                            }
                        }
                    }
                    // getRGB carries alpha in the top byte, which the &255 masks below drop.
                    int rgb = shot.getRGB(px, py);
                    // Sum of absolute channel differences, from 0 to 765.
                    int diff = Math.abs((rgb >> 16 & 255) - (sky >> 16 & 255)) + Math.abs((rgb >> 8 & 255) - (sky >> 8 & 255))
                            + Math.abs((rgb & 255) - (sky & 255));
                    // Sure cloud must be more than 30 away from the sky colour; sure sky must be
                    // within 5. Pixels with mixed hits are not checked.
                    if (hits == 9) {
                        cloudPixels++;
                        if (diff <= 30) wrongCloud++;
                    } else if (hits == 0) {
                        skyPixels++;
                        if (diff >= 6) wrongSky++;
                    }
                }
            }
            String counts = cloudPixels + " cloud (" + wrongCloud + " wrong), " + skyPixels + " sky (" + wrongSky + " wrong)";
            // Requiring over 200 of each stops a blank or fully clouded frame from passing.
            assertTrue(cloudPixels > 200 && skyPixels > 200, counts);
            assertEquals(0, wrongCloud + wrongSky, counts);
        }
    }

    /** The centre of the cell of this size that holds v. */
    private static float cell(float v, float size) {
        // This floors, so it works for negatives: v = -3 with size 8 gives -1 * 8 + 4 = -4.
        return (float) Math.floor(v / size) * size + size / 2;
    }

    /**
     * Wraps the checked reflective exceptions so the call can run inside computeIfAbsent's lambda.
     */
    private static boolean call(Method layerCloud, float[] layers, float x, float y, float z) {
        try {
            // Layer offset 0 is the first layer in the packed data.
            return (boolean) layerCloud.invoke(null, layers, 0, x, y, z);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones.
     */
    private static Object get(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class<?> k ? k : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // A Class owner means a static field, read with a null instance.
        return f.get(owner instanceof Class<?> ? null : owner);
    }
}
