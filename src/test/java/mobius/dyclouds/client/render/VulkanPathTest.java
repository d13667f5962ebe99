/*
 * Tests the backend-agnostic cloud path in three ways. The first test meshes one band on the CPU
 * and checks every face against CloudNoise, cell by cell. The second starts a game on the vulkan
 * backend and matches each recorded cloud_faces draw to one chunk's face bytes. The third checks
 * that each pass's pipeline shows up in the harness status output. The last two reach the game's
 * classes through the harness's class loader, using the reflection helpers call, get and
 * faceDraws.
 */
package mobius.dyclouds.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.recording.RecordingDevice;

import mobius.dyclouds.client.render.gl.VulkanCloudRenderer;
import mobius.dyclouds.client.render.vk.VkChunkData;
import mobius.dyclouds.client.render.vk.VkCloudDispatch;

import net.minecraft.client.main.GameHarness;

/** The backend-agnostic cloud path: CPU meshing in the OpenGL face layout, and its draws. */
class VulkanPathTest {
    // Cumulus as writeLayer packs it: base, footprint, coverage, thickness, plumpness, detail,
    // baseRagged, stretch, gradient, brightness, morph, jagged
    private static final float[] CUMULUS = {180, 160, 0.31f, 40, 2.2f, 4.5f, 3.5f, 1, 0.35f, 1, 0, 0.15f};

    @Test
    void meshedChunkHasAFaceOnEachSideOfACloudCellThatBordersAir() {
        // A recording device is installed before meshing, and the assertion below expects the
        // mesh's faces to sit in an arena (offsetFaces >= 0).
        RenderSystem.initRenderer(new RecordingDevice());
        // Puts CloudNoise into a fixed state once, so meshChunk and the reference layerCloud calls
        // further down read the same noise.
        CloudNoise.setScenic(false, 0, 0, null, null, 0);
        // One band of a LOD 0 chunk at voxel scale 2, as generateChunkVulkan sizes it
        VkCloudDispatch.Band band = new VkCloudDispatch.Band(64, 32, 64, 0f, 168f, 0f, 2f);
        VkChunkData data = VulkanCloudRenderer.meshChunk(List.of(band), CUMULUS, 1, null,
                new VulkanCloudRenderer.MeshExtras(0f, null, null, null, 0, 0f, 0f, 0f, 0f, 0f, 0f));
        assertTrue(data.hasGeometry() && data.offsetFaces >= 0, "faces in the arena");
        Map<String, ByteBuffer> faces = new HashMap<>();
        // duplicate gives a view with its own byte order and position, so reading here leaves the
        // chunk's buffer as it was.
        ByteBuffer b = data.faces.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int f = 0; f < data.faceCount; f++) {
            // Each face is 32 bytes: min corner x, y, z as floats at 0, 4 and 8, cell size at 12,
            // a packed int at 16, shade at 20 and thickness at 24.
            ByteBuffer face = b.slice(f * 32, 32).order(ByteOrder.LITTLE_ENDIAN);
            // The side, 0 to 5, sits in the low three bits of the packed int; the higher bits hold
            // other data.
            int side = face.getInt(16) & 7;
            // Keyed by the cell's min corner and side, so two faces for the same side of the same
            // cell collapse into one entry.
            faces.put((int) face.getFloat(0) + "," + (int) face.getFloat(4) + "," + (int) face.getFloat(8) + "," + side,
                    face);
        }
        // A duplicated face would have overwritten its map entry, leaving fewer entries than
        // faceCount.
        assertEquals(data.faceCount, faces.size(), "no face twice");
        // Indexed by side: 0 is -x, 1 is +x, 2 is -y, 3 is +y, 4 is -z and 5 is +z, matching the
        // side bits checked below.
        int[][] dirs = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};
        int expected = 0;
        for (int z = 0; z < 64; z++) {
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 64; x++) {
                    // Cell centres in world units at cell size 2 over the band origin y 168, e.g.
                    // cell 3,0,5 has its centre at 7,169,11.
                    float cx = x * 2 + 1, cy = 168 + y * 2 + 1, cz = z * 2 + 1;
                    if (!CloudNoise.layerCloud(CUMULUS, 0, cx, cy, cz)) continue;
                    // Read straight after this cell's own layerCloud call and before the neighbour
                    // lookups below call layerCloud again.
                    float thick = CloudNoise.columnThickness();
                    for (int side = 0; side < 6; side++) {
                        int[] d = dirs[side];
                        // The neighbour centre is one cell size away and is not bounded by the
                        // band, so a cell on the band's edge gets a face only where noise outside
                        // the band is air.
                        if (CloudNoise.layerCloud(CUMULUS, 0, cx + d[0] * 2, cy + d[1] * 2, cz + d[2] * 2)) continue;
                        expected++;
                        // The key is the cell's min corner, the same for all six sides, e.g. cell
                        // 3,0,5 on side 1 is "6,168,10,1".
                        ByteBuffer face = faces.get(x * 2 + "," + (168 + y * 2) + "," + z * 2 + "," + side);
                        assertTrue(face != null, "a face on side " + side + " of cell " + x + "," + y + "," + z);
                        // The rest of the GL layout: size, layer and jaggedness bits, shade, thickness
                        assertEquals(2f, face.getFloat(12));
                        // The jaggedness 0.15 becomes round(38.25) = 38 in bits 8 and up, so side
                        // 3 expects 3 | 9728 = 9731.
                        assertEquals(side | Math.round(0.15f * 255) << 8, face.getInt(16));
                        // The expected shade depends only on the cell's centre height.
                        assertEquals(CloudNoise.gradientShade(CUMULUS, 0, cy), face.getFloat(20), 1e-6f);
                        assertEquals(thick, face.getFloat(24), 1e-6f);
                    }
                }
            }
        }
        // Guards against the count check passing on a band with no cloud in it.
        assertTrue(expected > 100, "the band holds cloud");
        // Every expected face was found and none is duplicated, so equal counts leave no room for
        // faces where no air borders a cloud cell.
        assertEquals(expected, data.faceCount, "faces only where a cloud cell borders air");
        data.close();
        // After close the chunk reports no geometry.
        assertFalse(data.hasGeometry());
    }

    @Test
    void drawChunksDrawsTheVisibleChunksFacesOnly(@TempDir Path dir) throws Exception {
        // The config is written before the game starts, so the game reads these settings.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/dynamic-clouds.json"),
                "{\"cloudDistanceChunks\": 40, \"weatherEnabled\": false, \"cloudEvolutionSpeed\": 0}");
        try (GameHarness game = GameHarness.start("--backend", "vulkan", "--dir", dir.toString())) {
            ClassLoader cl = game.classLoader();
            // The device comes from the RenderSystem that the game's class loader loads.
            Object device = cl.loadClass("com.mojang.blaze3d.systems.RenderSystem").getMethod("getDevice").invoke(null);
            assertTrue(game.run("frames 40").contains("the backend-agnostic cloud path"));
            // A negative pitch looks up, toward the cloud layers.
            game.run("look 0 -60", "frames 1");
            List<Object> up = faceDraws(device);
            // The renderer's static chunk map is read through reflection; its values carry a
            // public vk field holding each chunk's data.
            Field f = cl.loadClass("mobius.dyclouds.client.render.gl.VoxelCloudRenderer").getDeclaredField("chunks");
            f.setAccessible(true);
            // Each chunk's faces, in the arena or in a dedicated buffer
            List<ByteBuffer> chunkFaces = new ArrayList<>();
            for (Object ch : ((Map<?, ?>) f.get(null)).values()) {
                Object vk = get(ch, "vk");
                if (vk != null && (boolean) call(vk, "hasGeometry")) {
                    // Duplicated so that later remove calls compare each buffer's remaining bytes
                    // without disturbing the chunk's own buffer.
                    chunkFaces.add(((ByteBuffer) get(vk, "faces")).duplicate());
                }
            }
            // Looking up may leave some chunks out of view, so there can be fewer draws than
            // chunks with faces, but never more.
            assertTrue(up.size() > 0 && up.size() <= chunkFaces.size(), "some chunks seen looking up");
            for (Object draw : up) {
                Object slice = ((Map<?, ?>) call(draw, "uniforms")).get("SideInfoBuffer");
                Method bytes = device.getClass().getMethod("bytes", slice.getClass());
                // bytes is a static method of the device class that gives the contents of a
                // uniform slice.
                ByteBuffer drawn = (ByteBuffer) bytes.invoke(null, slice);
                // ByteBuffer.equals compares remaining contents, so removing each match means no
                // chunk's faces are drawn twice.
                assertTrue(chunkFaces.remove(drawn), "each draw is the faces meshChunk made for one chunk, once");
                // One instance per 32-byte face.
                assertEquals(drawn.remaining() / 32, (int) call(draw, "instanceCount"));
            }
            // A pitch of 90 looks straight down, and a fresh frame is recorded before counting
            // again.
            game.run("look 0 90", "frames 1");
            assertTrue(faceDraws(device).size() < up.size(), "fewer chunks in view looking at the ground");
        }
    }

    @Test
    void eachPassOfThePathBindsOnlyNamesItsShadersDeclare(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/dynamic-clouds.json"),
                "{\"cloudDistanceChunks\": 350, \"quality\": \"LOW\", \"lightningRate\": 3, \"transitionSeconds\": 0.1}");
        try (GameHarness game = GameHarness.start("--backend", "vulkan", "--dir", dir.toString())) {
            // The recording device refuses a block or sampler that the pipeline's shaders lack, so
            // the pass that binds it records no draw.
            assertDrawn(game.run("frames 20", "status"), "cloud_faces", "cirrus", "cloud_shadows");
            Object cfg = game.classLoader().loadClass("mobius.dyclouds.config.DynamicCloudsConfig").getMethod("get")
                    .invoke(null);
            Field compat = cfg.getClass().getField("vulkanCompatDraw");
            // The flag is set on the game's own config instance, and the next frames draw through
            // the compat faces pipeline.
            compat.set(cfg, true);
            assertDrawn(game.run("frames 5", "status"), "cloud_faces_compat");
            compat.set(cfg, false);
            Field outgoing = game.classLoader().loadClass("mobius.dyclouds.client.render.gl.VoxelCloudRenderer")
                    .getDeclaredField("outgoing");
            outgoing.setAccessible(true);
            game.run("weather thunder", "frames 1");
            // outgoing holds fields being faded out, and switching to thunder puts the old one
            // there.
            assertFalse(((Map<?, ?>) outgoing.get(null)).isEmpty(), "the stage change starts a crossfade");
            // Sleeps twice the 0.1 s transition set in the config, so the next frame sees the
            // crossfade finished.
            Thread.sleep(200);
            game.run("frames 1");
            assertTrue(((Map<?, ?>) outgoing.get(null)).isEmpty(), "the faded-out field is freed");
            String out = "";
            // Runs up to 40 rounds of 60 frames, 2400 in all, adding up status output and stopping
            // as soon as the flash overlay has been drawn.
            for (int i = 0; i < 40 && !out.contains("pipeline/flash_overlay:"); i++) out += game.run("frames 60", "status");
            assertDrawn(out, "fog_overlay", "flash_overlay");
        }
    }

    private static void assertDrawn(String out, String... pipelines) {
        // The status output lists each drawn pipeline as "pipeline/<name>:".
        for (String p : pipelines) assertTrue(out.contains("pipeline/" + p + ":"), p + " drawn: " + out);
    }

    /** The cloud face draws of the last "Dynamic Clouds" pass recorded. */
    private static List<Object> faceDraws(Object device) throws Exception {
        // Each "Dynamic Clouds" pass clears the list, so only the last such pass's draws are
        // returned.
        List<Object> draws = new ArrayList<>();
        for (Object pass : (List<?>) call(device, "takePasses")) {
            if (!"Dynamic Clouds".equals(call(pass, "label"))) continue;
            draws.clear();
            for (Object d : (List<?>) call(pass, "draws")) {
                // The suffix match excludes cloud_faces_compat, so only draws from the plain faces
                // pipeline count.
                if (call(call(d, "pipeline"), "location").toString().endsWith("cloud_faces")) draws.add(d);
            }
        }
        return draws;
    }

    private static Object call(Object o, String method) throws Exception {
        Method m = o.getClass().getMethod(method);
        // setAccessible lets a public method run even when its declaring class isn't public.
        m.setAccessible(true);
        return m.invoke(o);
    }

    private static Object get(Object o, String field) throws Exception {
        // Only public fields are reached, since getField looks up public members.
        return o.getClass().getField(field).get(o);
    }
}
