package mobius.dyclouds.client.render.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.CommandEncoder;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.device.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.TextureFormat;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.client.render.CloudNoise;
import mobius.dyclouds.client.render.vk.VkChunkData;
import mobius.dyclouds.client.render.vk.VkCloudDispatch;
import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.realweather.SatelliteClouds;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The backend-agnostic cloud path, for devices that are not OpenGL: draws through the game's
 * device API (buffers, textures, render passes). That API has no compute, so chunks and the
 * shadow coverage are computed on the CPU ({@link VkCloudDispatch}) in the OpenGL path's face
 * layout and uploaded. Faces live in one shared arena buffer, or in a chunk's own buffer when
 * the arena is full; they are drawn as one instanced quad per face read from that storage, or,
 * with the Vulkan compat draw, as plain vertices (each face with each of its quad's six corners).
 */
public final class VulkanCloudRenderer {
    /**
     * Each face is 32 bytes, so the arena's 1 << 20 faces take 33,554,432 bytes, and a full
     * 3,000,000-face chunk takes 96,000,000.
     */
    private static final int BYTES_PER_FACE = VkCloudDispatch.BYTES_PER_FACE;
    private static final int ARENA_FACES = 1 << 20; // 32 MB
    private static final int MAX_CHUNK_FACES = 3_000_000; // as the OpenGL scratch buffer
    /**
     * An RGBA8 map, so each regeneration uploads 1024 × 1024 × 4 = 4,194,304 bytes.
     */
    private static final int COVERAGE_SIZE = 1024;
    /**
     * Every block takes at least one 256-byte step of the ring, so up to 4096 blocks are written
     * before it wraps to the start.
     */
    private static final int UNIFORM_RING = 1 << 20;
    private static final int UNIFORM_ALIGN = 256;
    /**
     * The CloudInfo layer arrays always get this many slots, whatever the layer count, so the
     * block's size never changes.
     */
    private static final int MAX_LAYERS = 6;
    /** The unit quad of the instanced draw (two triangles over [0,1]^2, as InstanceableMesh). */
    private static final float[] QUAD = {0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1};
    /** A compat vertex: its face's 32 bytes, then the quad corner. */
    private static final int COMPAT_STRIDE = BYTES_PER_FACE + 8;

    /**
     * Stride 8 is the two floats of a unit-quad corner; the face data itself comes from the
     * SideInfoBuffer storage.
     */
    private static final RenderPipeline FACES = pipeline("cloud_faces", "cloud_draw", "cloud_draw", List.of(),
            RenderPipeline.Blend.TRANSLUCENT, true, true, 8);
    private static final RenderPipeline FACES_COMPAT = pipeline("cloud_faces_compat", "cloud_draw", "cloud_draw",
            List.of("COMPAT_DRAW"), RenderPipeline.Blend.TRANSLUCENT, true, true, COMPAT_STRIDE);
    /**
     * Cirrus tests depth against the clouds drawn before it but does not write it. The overlays
     * ignore depth entirely.
     */
    private static final RenderPipeline CIRRUS = pipeline("cirrus", "highcloud", "highcloud", List.of(),
            RenderPipeline.Blend.TRANSLUCENT, true, false, 0);
    private static final RenderPipeline OVERLAY = pipeline("fog_overlay", "fog_overlay", "fog_overlay", List.of(),
            RenderPipeline.Blend.TRANSLUCENT, false, false, 0);
    private static final RenderPipeline FLASH = pipeline("flash_overlay", "fog_overlay", "fog_overlay", List.of(),
            RenderPipeline.Blend.ADDITIVE, false, false, 0);
    /**
     * Multiply blending darkens the scene by the shader's output. The debug variant writes that
     * output unblended.
     */
    private static final RenderPipeline SHADOWS = pipeline("cloud_shadows", "shadow_apply", "shadow_apply", List.of(),
            RenderPipeline.Blend.MULTIPLY, false, false, 0);
    private static final RenderPipeline SHADOWS_DEBUG = pipeline("cloud_shadows_debug", "shadow_apply",
            "shadow_apply", List.of(), RenderPipeline.Blend.NONE, false, false, 0);

    /** The eleven mesher inputs beside the layers and the terrain, as the OpenGL mesher's uniforms. */
    public record MeshExtras(float regionScale, float[] bandLo, float[] bandHi, float[] stuckData, int stuckCount,
                             float satMode, float satOriginX, float satOriginZ, float regionHalfBlocks,
                             float windX, float windZ) {
    }

    /** The flat cirrus sheet, as the OpenGL highcloud shader's uniforms. */
    public record CirrusParams(float camX, float camZ, float reach, float base, float footprint, float coverage,
                               float stretch, float seed, float brightness, float opacity, float[] sun,
                               float[] ambient) {
    }

    /**
     * All of this state belongs to one device and is forgotten in device() when the device
     * changes.
     */
    private static GpuDevice device;
    private static GpuBuffer arena;
    // Free face ranges of the arena: first face -> count
    private static final TreeMap<Integer, Integer> arenaFree = new TreeMap<>();
    private static GpuBuffer uniforms, quad;
    private static int uniformPos;
    private static GpuTexture coverageTex, terrainTex, satTex;
    /**
     * MIN_VALUE so that the first terrain version never matches.
     */
    private static long terrainVersion = Long.MIN_VALUE;
    private static float[] terrainData;
    private static SatelliteClouds.Field satField;
    /**
     * Set once a buffer creation fails, and kept until the device changes, so a refusing device is
     * not asked again every frame.
     */
    private static boolean failed;

    private VulkanCloudRenderer() {
    }

    /** A pipeline over the shaders' UNIFORM_BLOCKS declarations (the blocks that this path fills). */
    private static RenderPipeline pipeline(String name, String vsh, String fsh, List<String> defines,
                                           RenderPipeline.Blend blend, boolean depthTest, boolean depthWrite,
                                           int stride) {
        // The defines are copied because List.of gives an unmodifiable list.
        List<String> all = new ArrayList<>(defines);
        all.add("UNIFORM_BLOCKS");
        return new RenderPipeline(Identifier.fromNamespaceAndPath("dynamic-clouds", "pipeline/" + name),
                Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/" + vsh + ".vsh"),
                Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/" + fsh + ".fsh"),
                all, blend, depthTest, depthWrite, stride);
    }

    /** The game's device, (re)starting this path's resources when it changed; null if unusable. */
    private static GpuDevice device() {
        GpuDevice d;
        try {
            // A throw here counts the same as no device.
            d = RenderSystem.tryGetDevice();
        } catch (Throwable t) {
            d = null;
        }
        // A new device, or none, drops every resource reference, so each resource is rebuilt on
        // first use.
        if (d != device) {
            device = d;
            arena = null;
            arenaFree.clear();
            uniforms = quad = null;
            coverageTex = terrainTex = satTex = null;
            terrainVersion = Long.MIN_VALUE;
            satField = null;
            failed = false;
        }
        if (d == null || failed) return null;
        // The uniform ring and the quad are made together; a failure on either leaves the path off
        // until the device changes.
        if (uniforms == null) {
            try {
                uniforms = d.createBuffer(() -> "Dynamic Clouds uniforms",
                        GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UNIFORM_RING);
                quad = d.createBuffer(() -> "Dynamic Clouds quad", GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST,
                        QUAD.length * 4L);
                // The quad is written once, 48 bytes, and never changes.
                d.createCommandEncoder().writeToBuffer(quad.slice(), littleEndian(QUAD));
            } catch (RuntimeException e) {
                failed = true;
                DynamicClouds.LOGGER.error("[Dynamic Clouds] the device refused the cloud buffers", e);
                return null;
            }
        }
        return d;
    }

    // ---- Satellite coverage and terrain ----

    /** Keeps the newest satellite field as a texture and for the mesher; null clears it. */
    public static void updateSatCoverage(SatelliteClouds.Field f) {
        GpuDevice d = device();
        // Clearing the field makes satReady false, so meshChunk runs without the satellite gate.
        if (d == null || f == null) {
            satField = null;
            return;
        }
        // The same version is not uploaded again.
        if (satField != null && satField.version() == f.version()) return;
        satTex = uploadR32F(d, satTex, "Dynamic Clouds satellite", f.res(), f.coverage());
        satField = f;
    }

    public static boolean satReady() {
        return satField != null;
    }

    public static long satVersion() {
        return satField != null ? satField.version() : 0L;
    }

    /** Keeps the terrain heights (res × res, row-major by z) as a texture and for the mesher. */
    public static void updateTerrain(float[] data, long version) {
        GpuDevice d = device();
        if (d == null || data == null || data.length == 0 || version == terrainVersion) return;
        // The data is taken as square: 65,536 floats give res 256.
        int res = (int) Math.round(Math.sqrt(data.length));
        terrainTex = uploadR32F(d, terrainTex, "Dynamic Clouds terrain", res, data);
        // The mesher works from a private copy, so later changes to the caller's array do not
        // reach it.
        terrainData = data.clone();
        terrainVersion = version;
    }

    /** Writes res x res floats into an R32F texture, made anew when tex is null or of another size. */
    private static GpuTexture uploadR32F(GpuDevice d, GpuTexture tex, String label, int res, float[] values) {
        // Only the width is compared, since these textures are always res × res.
        if (tex == null || tex.getWidth(0) != res) {
            if (tex != null) tex.close();
            tex = d.createTexture(() -> label, TextureFormat.R32F, res, res);
        }
        d.createCommandEncoder().writeToTexture(tex, littleEndian(values));
        return tex;
    }

    private static ByteBuffer littleEndian(float[] values) {
        ByteBuffer bytes = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float v : values) bytes.putFloat(v);
        return bytes.flip();
    }

    public static boolean terrainReady() {
        return terrainTex != null;
    }

    // ---- Meshing ----

    /**
     * Meshes one chunk on the CPU and uploads its faces. terrain is null or {originX, originZ,
     * cell, res, margin, strength, windX, windZ}. Returns null when the device is unusable.
     */
    public static VkChunkData meshChunk(List<VkCloudDispatch.Band> bands, float[] layerData, int layerCount,
                                        float[] terrain, MeshExtras extras) {
        GpuDevice d = device();
        if (d == null) return null;
        // The mesher's inputs, as the OpenGL path hands them to cloud_compute.comp
        CloudNoise.setEvoTime(VoxelCloudRenderer.evoTime());
        CloudNoise.setRegion(extras.regionScale(), extras.bandLo(), extras.bandHi());
        CloudNoise.setStuck(extras.stuckData(), extras.stuckCount(), extras.windX(), extras.windZ());
        boolean sat = extras.satMode() > 0.5f && satField != null;
        if (sat) {
            // The field's square around its world centre, in cloud space
            float half = extras.regionHalfBlocks();
            // The field's square is moved by the wind into cloud space. For example, origin 1000,
            // wind 200 and half 512 give a start of 288 and a span of 1024.
            CloudNoise.setSatellite(satField.coverage(), satField.res(), extras.satOriginX() - extras.windX() - half,
                    extras.satOriginZ() - extras.windZ() - half, 2f * half);
        }
        ByteBuffer faces;
        try {
            faces = VkCloudDispatch.mesh(bands, layerData, layerCount, terrain, terrainData,
                    extras.stuckCount() == 0 && !sat, MAX_CHUNK_FACES);
        } finally {
            // The satellite is cleared even when meshing throws, so no later mesh or coverage pass
            // sees this chunk's field.
            CloudNoise.setSatellite(null, 0, 0f, 0f, 1f);
        }
        VkChunkData data = new VkChunkData();
        data.faceCount = faces.remaining() / BYTES_PER_FACE;
        // An empty chunk gets no device storage; offsetFaces stays -1, faces stays null, and
        // hasGeometry is false.
        if (data.faceCount == 0) return data;
        data.faces = faces;
        CommandEncoder enc = d.createCommandEncoder();
        // When no arena range fits, the chunk gets a buffer sized exactly to its faces.
        int at = arenaAllocate(d, data.faceCount);
        if (at >= 0) {
            data.offsetFaces = at;
            // duplicate() leaves data.faces at position 0 for the compat draw, which reads it
            // later.
            enc.writeToBuffer(arena.slice((long) at * BYTES_PER_FACE, faces.remaining()), faces.duplicate());
        } else {
            data.dedicated = d.createBuffer(() -> "Dynamic Clouds chunk",
                    GpuBuffer.USAGE_STORAGE | GpuBuffer.USAGE_COPY_DST, faces.remaining());
            enc.writeToBuffer(data.dedicated.slice(), faces.duplicate());
        }
        return data;
    }

    /** First fit in the arena; -1 when no free range is large enough. */
    private static int arenaAllocate(GpuDevice d, int faces) {
        // The arena is made on the first chunk, as one free range covering all of it.
        if (arena == null) {
            arena = d.createBuffer(() -> "Dynamic Clouds face arena",
                    GpuBuffer.USAGE_STORAGE | GpuBuffer.USAGE_COPY_DST, (long) ARENA_FACES * BYTES_PER_FACE);
            arenaFree.clear();
            arenaFree.put(0, ARENA_FACES);
        }
        // TreeMap iterates by offset, so this is lowest-address first fit. The map is changed only
        // just before returning, so the iteration never resumes after a change.
        for (Map.Entry<Integer, Integer> e : arenaFree.entrySet()) {
            if (e.getValue() < faces) continue;
            int at = e.getKey(), left = e.getValue() - faces;
            arenaFree.remove(at);
            // The tail of the range stays free. Taking 1000 faces from {0 → 1048576} leaves {1000
            // → 1047576}.
            if (left > 0) arenaFree.put(at + faces, left);
            return at;
        }
        return -1;
    }

    /** Frees a chunk's device storage (VkChunkData.close). */
    public static void release(VkChunkData data) {
        // Freeing coalesces with both neighbours, so no two free ranges ever touch.
        if (data.offsetFaces >= 0 && arena != null) {
            int at = data.offsetFaces, n = data.faceCount;
            // Merge with the free ranges on either side
            Map.Entry<Integer, Integer> before = arenaFree.floorEntry(at);
            if (before != null && before.getKey() + before.getValue() == at) {
                at = before.getKey();
                n += before.getValue();
                arenaFree.remove(at);
            }
            // The right neighbour is looked up from the chunk's own end, because at and n may
            // already include the left range.
            Integer after = arenaFree.remove(data.offsetFaces + data.faceCount);
            if (after != null) n += after;
            arenaFree.put(at, n);
        }
        // Clearing the offset and the buffers makes a second release do nothing.
        data.offsetFaces = -1;
        if (data.dedicated != null) data.dedicated.close();
        data.dedicated = null;
        if (data.compatVertices != null) data.compatVertices.close();
        data.compatVertices = null;
        data.faceCount = 0;
        data.faces = null;
    }

    // ---- Shadows ----

    /** Rebuilds the shadow coverage map (a channel per layer, at most 4) from CloudNoise. */
    public static void regenerateCoverage(float originX, float originZ, float texel, float[] layerData,
                                          int layerCount, float regionScale, float[] bandLo, float[] bandHi,
                                          float windX, float windZ, float[] stuckData, int stuckCount) {
        GpuDevice d = device();
        if (d == null) return;
        if (coverageTex == null) {
            coverageTex = d.createTexture(() -> "Dynamic Clouds coverage", TextureFormat.RGBA8,
                    COVERAGE_SIZE, COVERAGE_SIZE);
        }
        // Only the region and the stuck state are set here; the rest of CloudNoise's state is
        // whatever was last set.
        CloudNoise.setRegion(regionScale, bandLo, bandHi);
        CloudNoise.setStuck(stuckData, stuckCount, windX, windZ);
        d.createCommandEncoder().writeToTexture(coverageTex,
                VkCloudDispatch.coverage(originX, originZ, texel, COVERAGE_SIZE, layerData, layerCount));
    }

    /** The shadow-apply pass over the main target, with applyCloudShadows' inputs. */
    public static void drawShadows(Matrix4f invViewProj, float camX, float camY, float camZ, Vector3f sun,
                                   float windX, float windZ, float coverageOriginX, float coverageOriginZ,
                                   float coverageSpan, float strength, float fadeEnd, float[] layerBaseY,
                                   float[] layerMidY, float lowestBase, int layerCount, int debug) {
        GpuDevice d = device();
        RenderTarget rt = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // The pass samples scene depth, so without a depth texture it is skipped.
        if (d == null || coverageTex == null || rt.getDepthTexture() == null) return;
        // The field order is the ShadowInfo block layout. Both height arrays always take 4 slots,
        // and the last value tells the shader whether clip depth runs 0..1.
        Std140 u = new Std140().mat4(invViewProj).vec3(camX, camY, camZ).vec2(windX, windZ)
                .vec2(coverageOriginX, coverageOriginZ).f(coverageSpan).vec3(sun.x(), sun.y(), sun.z())
                .f(strength).f(fadeEnd).i(layerCount).array(layerBaseY, 4).array(layerMidY, 4).f(lowestBase)
                .i(debug).f(d.getDeviceInfo().isZZeroToOne() ? 1f : 0f);
        CommandEncoder enc = d.createCommandEncoder();
        GpuBufferSlice info = upload(enc, u);
        // The pass has a colour target only; depth is read through the sampler.
        try (RenderPass pass = enc.createRenderPass(() -> "Dynamic Clouds shadows", rt.getColorTexture(), null)) {
            pass.setPipeline(debug > 0 ? SHADOWS_DEBUG : SHADOWS);
            pass.setUniform("ShadowInfo", info);
            pass.bindSampler("DepthSampler", rt.getDepthTexture());
            pass.bindSampler("CoverageMap", coverageTex);
            // Three vertices are drawn with no vertex buffer set on this pass.
            pass.draw(0, 3, 1);
        }
    }

    // ---- Drawing ----

    /**
     * Draws the visible chunks (coarsest first, as given) and the cirrus sheet into the main
     * target. terrain is null or {originX, originZ, cell, res, margin, maxPush}.
     */
    public static void drawChunks(Matrix4f proj, Matrix4f modelView, Vector3f sun, float[] layerSun,
                                  float[] layerAmbient, float[] layerOpacity, float[] layerEdge, float[] layerDeck,
                                  int layerCount, float grow, List<CloudChunk> visible, float[] strengthByLod,
                                  float windX, float windZ, float[] terrain, CirrusParams cirrus) {
        GpuDevice d = device();
        if (d == null) return;
        RenderTarget rt = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        boolean compat = DynamicCloudsConfig.get().vulkanCompatDraw;
        CommandEncoder enc = d.createCommandEncoder();
        boolean terrainOn = terrain != null && terrainTex != null;
        // With terrain off, six zeros keep the block layout unchanged. Only t[0..5] are read.
        float[] t = terrainOn ? terrain : new float[6];
        // This is the CloudInfo layout. Each scalar of the layer arrays takes its own 16-byte
        // slot, so layerSun uses 18 slots for 6 layers × 3.
        Std140 u = new Std140().mat4(proj).mat4(modelView).vec3(sun.x(), sun.y(), sun.z()).i(layerCount)
                .f(grow).vec3(windX, 0f, windZ).array(layerSun, MAX_LAYERS * 3).array(layerAmbient, MAX_LAYERS * 3)
                .array(layerOpacity, MAX_LAYERS).array(layerEdge, MAX_LAYERS).array(layerDeck, MAX_LAYERS)
                .vec3(t[0], 0f, t[1]).f(t[2]).f(t[3]).f(t[4]).f(t[5]);
        GpuBufferSlice info = upload(enc, u);
        try (RenderPass pass = enc.createRenderPass(() -> "Dynamic Clouds", rt.getColorTexture(),
                rt.getDepthTexture())) {
            pass.setPipeline(compat ? FACES_COMPAT : FACES);
            pass.setUniform("CloudInfo", info);
            if (terrainOn) pass.bindSampler("TerrainTex", terrainTex);
            for (CloudChunk ch : visible) {
                VkChunkData vk = ch.vk;
                if (vk == null || !vk.hasGeometry()) continue;
                // A LOD beyond strengthByLod gets no terrain push.
                float ts = terrainOn && ch.lod < strengthByLod.length ? strengthByLod[ch.lod] : 0f;
                // Every chunk uploads its own 256-byte ring step each frame.
                pass.setUniform("ChunkInfo", upload(enc, new Std140().f(ts)));
                if (compat) {
                    pass.setVertexBuffer(compatVertices(d, enc, vk));
                    // Six vertices per face, from the expanded buffer.
                    pass.draw(0, vk.faceCount * 6, 1);
                } else {
                    pass.setVertexBuffer(quad.slice());
                    // Only this chunk's faces are bound, so instance i reads face i.
                    pass.setUniform("SideInfoBuffer", vk.offsetFaces >= 0
                            ? arena.slice((long) vk.offsetFaces * BYTES_PER_FACE, (long) vk.faceCount * BYTES_PER_FACE)
                            : vk.dedicated.slice());
                    pass.draw(0, 6, vk.faceCount);
                }
            }
            if (cirrus != null) {
                // The last two values are the fade: with reach 1000 they are 420 and 900.
                Std140 c = new Std140().mat4(proj).mat4(modelView).vec2(cirrus.camX(), cirrus.camZ())
                        .f(cirrus.reach()).f(cirrus.base()).f(cirrus.footprint()).f(cirrus.coverage())
                        .f(cirrus.stretch()).f(cirrus.seed()).f(cirrus.brightness()).f(cirrus.opacity())
                        .vec3(cirrus.sun()[0], cirrus.sun()[1], cirrus.sun()[2])
                        .vec3(cirrus.ambient()[0], cirrus.ambient()[1], cirrus.ambient()[2])
                        .f(cirrus.reach() * 0.42f).f(cirrus.reach() * 0.9f); // the fade, as the OpenGL sheet's
                // Cirrus is drawn last in the same pass, after all the chunks, so it is
                // depth-tested against them.
                pass.setPipeline(CIRRUS);
                pass.setUniform("CirrusInfo", upload(enc, c));
                pass.draw(0, 6, 1);
            }
        }
    }

    /** The compat draw's vertex buffer for a chunk: each face with each of its quad's six corners. */
    private static GpuBufferSlice compatVertices(GpuDevice d, CommandEncoder enc, VkChunkData vk) {
        // The buffer is built on first use and kept until release. It relies on vk.faces, which
        // meshChunk keeps.
        if (vk.compatVertices == null) {
            ByteBuffer faces = vk.faces.duplicate();
            // Each face takes 6 × 40 = 240 bytes, and 3,000,000 faces give 720,000,000, which
            // still fits in an int.
            ByteBuffer verts = ByteBuffer.allocate(vk.faceCount * 6 * COMPAT_STRIDE).order(ByteOrder.LITTLE_ENDIAN);
            byte[] face = new byte[BYTES_PER_FACE];
            for (int f = 0; f < vk.faceCount; f++) {
                faces.get(face);
                for (int corner = 0; corner < 6; corner++) {
                    // Corner k takes QUAD[2k] and QUAD[2k + 1].
                    verts.put(face).putFloat(QUAD[corner * 2]).putFloat(QUAD[corner * 2 + 1]);
                }
            }
            vk.compatVertices = d.createBuffer(() -> "Dynamic Clouds compat vertices",
                    GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, verts.capacity());
            enc.writeToBuffer(vk.compatVertices.slice(), verts.flip());
        }
        return vk.compatVertices.slice();
    }

    /** A full-screen overlay: alpha-blended (fog) or additive (lightning flash). */
    public static void drawOverlay(float r, float g, float b, float a, boolean additive) {
        GpuDevice d = device();
        if (d == null) return;
        RenderTarget rt = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        CommandEncoder enc = d.createCommandEncoder();
        GpuBufferSlice info = upload(enc, new Std140().vec4(r, g, b, a));
        try (RenderPass pass = enc.createRenderPass(() -> additive ? "Dynamic Clouds flash" : "Dynamic Clouds fog",
                rt.getColorTexture(), null)) {
            pass.setPipeline(additive ? FLASH : OVERLAY);
            pass.setUniform("FogInfo", info);
            pass.draw(0, 3, 1);
        }
    }

    /** Writes a uniform block into the next aligned range of the uniform ring. */
    private static GpuBufferSlice upload(CommandEncoder enc, Std140 u) {
        // The flip makes the packed bytes readable, so each Std140 is uploaded only once.
        ByteBuffer bytes = u.buf.flip();
        // At least 16 bytes: the one-float ChunkInfo still gets a full vec4 slot.
        int len = Math.max(16, bytes.remaining());
        // A block that would run past the end starts again at 0, over the oldest blocks.
        if (uniformPos + len > UNIFORM_RING) uniformPos = 0;
        GpuBufferSlice slice = uniforms.slice(uniformPos, len);
        enc.writeToBuffer(slice, bytes);
        // The next position is rounded up to 256: a 200-byte block advances it by 256, a 300-byte
        // block by 512.
        uniformPos += (len + UNIFORM_ALIGN - 1) / UNIFORM_ALIGN * UNIFORM_ALIGN;
        return slice;
    }

    /** Packs a uniform block with std140 alignment. */
    private static final class Std140 {
        /**
         * The largest block, CloudInfo, packs to about 1068 bytes.
         */
        final ByteBuffer buf = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);

        private Std140 align(int n) {
            while (buf.position() % n != 0) buf.put((byte) 0);
            return this;
        }

        /**
         * Scalars need no padding, since every write keeps the position a multiple of 4.
         */
        Std140 f(float v) {
            buf.putFloat(v);
            return this;
        }

        Std140 i(int v) {
            buf.putInt(v);
            return this;
        }

        Std140 vec2(float x, float y) {
            align(8);
            return f(x).f(y);
        }

        /**
         * A vec3 takes 12 bytes, so a following scalar sits in its fourth float.
         */
        Std140 vec3(float x, float y, float z) {
            align(16);
            return f(x).f(y).f(z);
        }

        Std140 vec4(float x, float y, float z, float w) {
            align(16);
            return f(x).f(y).f(z).f(w);
        }

        Std140 mat4(Matrix4f m) {
            align(16);
            // JOML writes the matrix column-major, which is the order std140 expects.
            float[] a = m.get(new float[16]);
            for (float v : a) f(v);
            return this;
        }

        /** float[n], each element in its own 16-byte slot. */
        Std140 array(float[] a, int n) {
            // Missing elements are written as 0, and elements past n are ignored.
            for (int k = 0; k < n; k++) vec4(k < a.length ? a[k] : 0f, 0f, 0f, 0f);
            return this;
        }
    }
}
