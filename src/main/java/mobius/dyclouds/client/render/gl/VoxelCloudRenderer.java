/*
 * Draws volumetric voxel clouds once per frame. Render hooks store the projection, view, camera,
 * world and tick delta, and renderFromEvent consumes that capture through render. render rebuilds
 * a per-frame layer table from the satellite, weather, scenic or preview source and compares a
 * snapshot of it with the cached one to keep, crossfade or clear the chunk field. It then splits
 * the layers' heights into vertical bands and streams square chunks on nested LOD rings around the
 * camera in wind-shifted space. On OpenGL a compute dispatch meshes each chunk into a shared
 * scratch buffer that is copied out at exact size and drawn instanced, along with cloud shadows, a
 * thickness pre-pass, a cirrus sheet and fog and lightning overlays; on other backends the same
 * inputs go to VulkanCloudRenderer.
 */
package mobius.dyclouds.client.render.gl;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.client.render.CloudNoise;
import mobius.dyclouds.client.render.SatelliteTexture;
import mobius.dyclouds.client.render.StuckClouds;
import mobius.dyclouds.client.render.TerrainHeightField;
import mobius.dyclouds.client.render.vk.VkChunkData;
import mobius.dyclouds.client.render.vk.VkCloudDispatch;
import mobius.dyclouds.client.weather.LightningController;
import mobius.dyclouds.client.weather.WeatherController;
import mobius.dyclouds.client.weather.WindController;
import mobius.dyclouds.compat.IrisCompat;
import mobius.dyclouds.compat.LodDepth;
import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.DynamicSkies;
import mobius.dyclouds.config.ScenicSkies;
import mobius.dyclouds.config.ShapeType;
import mobius.dyclouds.config.WeatherState;
import mobius.dyclouds.realweather.SatelliteClouds;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;

/**
 * Voxel cloud renderer: a compute shader meshes wind-relative cloud chunks on several LOD rings
 * into per-chunk face buffers, which are drawn instanced. Non-OpenGL backends are routed to
 * {@link VulkanCloudRenderer}.
 */
public final class VoxelCloudRenderer {
    /**
     * Storage-buffer binding point of the face data. The scratch buffer is created on it, both
     * draw programs map their SideInfoBuffer block to it, and each chunk buffer is created on
     * index 0 too, so binding a chunk's buffer here feeds that chunk's faces to the instanced
     * draw.
     */
    private static final int SIDE_BINDING = 0;
    /**
     * Binding point of the single-int face counter. generateChunk zeroes it before a chunk's
     * dispatches and reads it back afterwards to learn how many faces were written.
     */
    private static final int COUNTER_BINDING = 1;
    // Thickness pre-pass target, sampled by the main pass for the edge fade
    private static GlShader thickShader;
    /**
     * -1 marks no texture or framebuffer. thickW and thickH record the size the target was built
     * at, so ensureThickTarget can rebuild it when the main render target changes size.
     */
    private static int thickTex = -1, thickFbo = -1, thickW, thickH;
    /**
     * Size of one face record. Every buffer size and copy length is a face count times this value,
     * e.g. 3,000,000 scratch faces times 32 bytes is the 96 MB scratch allocation.
     */
    private static final int BYTES_PER_FACE = 32;
    /**
     * A chunk at LOD l spans CHUNK_VOX * LOD_SCALE[l] world units per side, e.g. 128 at LOD 0 and
     * 1024 at LOD 3, and its XZ grid has at most 128 cells.
     */
    private static final int CHUNK_VOX = 128; // voxels per chunk side
    /**
     * Dispatch sizes divide each grid axis by these with ceilDiv, and the vertical cell count is
     * rounded up to a multiple of LOCAL_Y.
     */
    private static final int LOCAL_X = 4, LOCAL_Y = 4, LOCAL_Z = 4;
    /**
     * Cap on vertical cells per band dispatch. subdivideBand cuts bands so each sub-band spans at
     * most 224 cells at its scale, e.g. 224 blocks at scale 1 or 896 blocks at scale 4.
     */
    private static final int MAX_GRID_Y = 224;
    /**
     * updateChunks also stops once 12,000,000 compute threads have been spent, whichever limit
     * comes first.
     */
    private static final int GEN_BUDGET = 8; // chunk generations per frame
    // One shared scratch face buffer the compute writes into; a chunk copies out at exact size.
    private static final int SCRATCH_FACES = 3_000_000; // 96 MB scratch
    /**
     * Size of the layer slots. The layer loops in render stop once this many voxel layers are
     * filled, and cirrus never takes a slot.
     */
    private static final int MAX_LAYERS = 6;
    /**
     * Floats per layer in curLayerData. writeLayer fixes the order: base, footprint, coverage,
     * thickness, plumpness, detail, baseRagged, stretch, gradient, brightness, morphology, jagged.
     */
    static final int LAYER_FLOATS = 12;
    private static GlShader shader; // batched instanced draw
    private static ComputeShader compute; // chunk mesher
    private static InstanceableMesh mesh; // instanced quad
    private static Ssbo scratch; // shared compute output
    private static Ssbo counter; // shared face count
    /**
     * Live chunks keyed by key(lod, cx, cz). Each chunk owns its GPU data, and every removal or
     * replacement in this class calls close on the chunk it drops.
     */
    private static final Map<Long, CloudChunk> chunks = new HashMap<>();
    /**
     * Also holds the old field during a band-layout rebuild, while lodRebuild is set; freeOutgoing
     * closes and empties it.
     */
    private static final Map<Long, CloudChunk> outgoing = new HashMap<>(); // previous field, faded out during a transition
    /**
     * Start of the current crossfade; transitionGrow measures its progress from this time.
     */
    private static long transitionStartNanos;
    /**
     * True while a band-layout change waits for the new field: drawFields then shows only the
     * outgoing field and advanceEvolution stales nothing. updateChunks clears it once nothing is
     * left to generate or after 4 s.
     */
    private static boolean lodRebuild;
    private static long lodRebuildStart;
    private static WeatherState lastStage; // stage of the last applied layout change
    /**
     * Set when GL initialisation throws; render then returns at once until close resets the flag.
     */
    private static boolean failed;
    /**
     * Set by ensureLoaded when the device backend name does not contain opengl; from then on
     * meshing, coverage, shadows and drawing go through VulkanCloudRenderer.
     */
    private static boolean vulkanMode;
    /**
     * These two timestamps limit the Vulkan diagnostic logs to one line each per 5 seconds.
     */
    private static long vkDiagNanos;
    private static long vkDrawDiagNanos;
    // ---- View fog ----
    private static GlShader fogShader;
    /**
     * Vertex array with no buffers attached, bound for the full-screen passes and the cirrus
     * sheet, which draw 3 or 6 vertices without vertex data.
     */
    private static int fogVao = -1;
    /**
     * Smoothed view-fog opacity and colour. updateFog eases fogAlpha toward its target, and the
     * colour changes only while the target is above zero, so a fade-out keeps the last tint.
     */
    private static float fogAlpha, fogR = 1f, fogG = 1f, fogB = 1f;
    /**
     * 0 means no earlier fog update, which gives a zero time step on the first call.
     */
    private static long fogLastNanos;
    // ---- Cirrus: one flat sheet ----
    private static GlShader highCloudShader;
    /**
     * Reset at the start of each render and set by captureCirrus, so the sheet is drawn only when
     * a cirrus layer was captured in the same frame.
     */
    private static boolean cirrusActive;
    /**
     * Shape of the single cirrus sheet, filled by captureCirrus and sent as uniforms by
     * drawCirrusPlane or in the Vulkan cirrus record.
     */
    private static float cirrusBase, cirrusFootprint, cirrusCoverage, cirrusStretch,
            cirrusBright, cirrusSeed;
    /**
     * True when the dynamic cloud distance cut the reach below 98% of the full reach; it only
     * changes the periodic log line.
     */
    private static boolean frameDynActive;
    private static GlShader shadowApplyShader;
    private static GlShader underDeckFogShader;
    // Per-layer colours and opacities, as written by writeLayer and lit by computeCloudColors
    private static final float[] cloudSun = {1f, 1f, 1f};
    private static final float[] cloudAmbient = {0.7f, 0.7f, 0.7f};
    /**
     * Three floats per layer at index i*3. The cur* arrays are the inputs written by writeLayer;
     * the layer* arrays below are the lit outputs of computeCloudColors that the shaders receive.
     */
    private static final float[] curLayerBaseColor = new float[MAX_LAYERS * 3];
    private static final float[] curLayerOpacity = new float[MAX_LAYERS];
    private static final float[] curLayerEdge = new float[MAX_LAYERS];
    private static final float[] curLayerFade = new float[MAX_LAYERS];
    private static final float[] layerSun = new float[MAX_LAYERS * 3];
    private static final float[] layerAmbient = new float[MAX_LAYERS * 3];
    private static final float[] layerOpacity = new float[MAX_LAYERS];
    private static final float[] layerEdge = new float[MAX_LAYERS];
    private static final float[] layerFade = new float[MAX_LAYERS];
    /**
     * Middle height of each layer, base plus half its thickness, written by writeLayer rather than
     * by the colour pass.
     */
    private static final float[] layerDeck = new float[MAX_LAYERS];
    private static final float[] cirrusSun = {1f, 1f, 1f};
    private static final float[] cirrusAmbient = {0.7f, 0.7f, 0.7f};
    /**
     * Replaced by captureCirrus with the shape's opacity divided by 255 and clamped to 0..1.
     */
    private static float cirrusOpacity = 0.78431374f;
    private static final float[] cirrusBaseColor = {1f, 1f, 1f};
    /**
     * Snapshot from layerSnapshot at the last field reset. A different snapshot invalidates the
     * chunks, and the coverage passes compare their own copy with this field by reference, so each
     * new array forces a coverage rebuild.
     */
    private static float[] lastParams;
    // Per-frame CPU layer state
    private static final float[] curLayerData = new float[MAX_LAYERS * LAYER_FLOATS];
    /**
     * Voxel scale per layer. It sets the finest scale of the layer's band in subdivideBand and the
     * cell size of the in-cloud fog test in updateFog.
     */
    private static final int[] curLayerVoxelScale = new int[MAX_LAYERS];
    /**
     * Reset to -9 and 9 at the start of every render; only the dynamic-skies branch writes other
     * values. The arrays go to the noise, the mesher, the coverage pass and the snapshot as they
     * are.
     */
    private static final float[] curLayerBandLo = new float[MAX_LAYERS];
    private static final float[] curLayerBandHi = new float[MAX_LAYERS];
    /**
     * Same reset rule as the layer bands; dynamic skies write them when a cirrus layer is present.
     */
    private static float cirrusBandLo = -9f, cirrusBandHi = 9f;
    private static int fillRampLeft;
    private static long lastCoverageNanos;
    /**
     * Number of filled voxel layer slots, from 0 to MAX_LAYERS; it is 0 when the preview shows
     * cirrus alone.
     */
    private static int curLayerCount;
    // Per-frame parameters captured from the render hooks
    private static volatile Vec3 frameCameraPos;
    private static volatile ClientLevel frameWorld;
    private static volatile float frameTickDelta;
    /**
     * Set by captureFrame and cleared by renderFromEvent, so each capture is drawn at most once.
     */
    private static volatile boolean frameValid;
    private static volatile Matrix4f frameProjection;
    /**
     * When present, render widens the far plane of this matrix and reapplies the difference to
     * frameProjection as pure⁻¹·proj.
     */
    private static volatile Matrix4f frameProjectionPure;
    private static volatile Matrix4f frameView;
    /**
     * Wind drift of the current frame; cloud space is world space minus this offset on X and Z.
     */
    private static double frameWindX, frameWindZ;
    /**
     * Set inside the OpenGL draw while the terrain texture is bound, so drawField gives each chunk
     * its LOD's terrain strength; cleared after the draw.
     */
    private static boolean drawTerrain;
    /**
     * Flattened {lo, hi, scale} triples of the last band layout; a different signature starts a
     * band rebuild.
     */
    private static int[] lastBandsSig;
    /**
     * Counts OpenGL draws so the chunk statistics are logged once every 200 frames.
     */
    private static int logThrottle;
    /**
     * Whether a shader pack is active this frame. It turns off blending, the shadow pass, the
     * thickness pre-pass, the under-deck fog, the LOD depth test and, on OpenGL, the coverage map
     * rebuild.
     */
    private static boolean shadersActive;
    private static boolean frameSatMode;
    private static boolean frameScenic;
    // Scenic mode: anchor of the composed scene, re-anchored past ~1024 blocks of camera drift
    private static boolean scenicAnchorSet;
    private static boolean scenicReanchored;
    private static double scenicAnchorX, scenicAnchorZ;
    /**
     * Last scene and stage written to the log; the scene line is logged only when either differs.
     */
    private static float scenicLoggedScene = -1f; private static WeatherState scenicLoggedStage;
    /**
     * Outputs of ScenicSkies.compose, sent to the noise, the mesher and the coverage pass: a base
     * weight per slot, placement records of PLACE_FLOATS floats and their count. scenicSlotType
     * tells compose which shape fills each slot, and the anchor is kept in cloud space.
     */
    private static final float[] scenicBaseW = new float[MAX_LAYERS]; private static final float[] scenicPlace = new float[ScenicSkies.MAX_PLACE * ScenicSkies.PLACE_FLOATS]; private static int scenicPlaceCount; private static float scenicAnchorCX, scenicAnchorCZ, scenicSceneId; private static final ShapeType[] scenicSlotType = new ShapeType[MAX_LAYERS];
    /**
     * Reused parameter set for the cumulonimbus wall slot, refilled from the configured shape on
     * each frame whose scene uses a wall.
     */
    private static final DynamicCloudsConfig.ShapeParams scenicWall = new DynamicCloudsConfig.ShapeParams();
    // ---- Satellite mode (real-life cloud field replaces the procedural stack) ----
    private static boolean satAnchorSet;
    private static double satAnchorWorldX, satAnchorWorldZ;
    /**
     * NaN compares unequal to every coordinate, so any configured location differs from the
     * initial pick.
     */
    private static double satPickedLat = Double.NaN, satPickedLon = Double.NaN;
    // ---- Wind drift ----
    private static double windOffX, windOffZ;
    /**
     * 0 until the first windOffset call, which only records the time.
     */
    private static long windLastNanos;
    // ---- Cloud evolution: slow drift of the noise, with old chunks regenerated over time ----
    private static final double EVO_RATE = 0.012;
    /**
     * The quota grows by chunk count / 12 per second, so a field of 600 chunks stales about 50
     * chunks each second.
     */
    private static final double EVO_CYCLE = 12.0; // seconds for the whole field to be regenerated once
    private static final float EVO_MAX_SPEED = 0.3f;
    /**
     * Evolution clock sent to the noise. Each chunk stores the value at generation in evoStamp, so
     * the smallest stamp marks the oldest chunk.
     */
    private static double evoT;
    private static long evoNanos;
    /**
     * Fractional chunk count carried between frames, so slow rates still stale whole chunks over
     * time.
     */
    private static double evoQuota;

    /**
     * Holds only static state and is never instantiated.
     */
    private VoxelCloudRenderer() {}

    /**
     * Stores a copy, so later changes to the caller's matrix leave the captured one intact; render
     * draws nothing until this has been set.
     */
    public static void captureProjection(Matrix4f projection) {
        frameProjection = new Matrix4f(projection);
    }

    /**
     * Optional: when set, render widens only this matrix's far plane and keeps everything else of
     * the full projection.
     */
    public static void captureProjectionPure(Matrix4f projection) {
        frameProjectionPure = new Matrix4f(projection);
    }

    /**
     * Copy of the view matrix. render falls back to the RenderSystem model-view when it is null,
     * and the shadow and under-deck fog passes skip without it.
     */
    public static void captureView(Matrix4f view) {
        frameView = new Matrix4f(view);
    }

    /** Captures the camera position, world and tick delta for this frame's draw. */
    public static void captureFrame(Vec3 cameraPos, ClientLevel world, float tickDelta) {
        frameCameraPos = cameraPos;
        frameWorld = world;
        frameTickDelta = tickDelta;
        // Written last, so a reader that sees the flag through this volatile write also sees the
        // position, world and tick delta stored before it.
        frameValid = true;
    }

    /** Draw entry: renders the captured frame once. Gates run here, at draw time, so
     *  config changes take effect immediately. */
    public static void renderFromEvent() {
        if (!frameValid) {
            return;
        }
        Vec3 cam = frameCameraPos;
        // Cleared before any gate, so a frame rejected by the config or shader checks is never
        // drawn later.
        frameValid = false;
        if (cam == null) {
            return;
        }
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        if (!cfg.enabled) {
            return;
        }
        // With a shader pack active, draw only when shader support is on, and never into the shadow pass
        IrisCompat iris = IrisCompat.instance();
        shadersActive = iris.isShadersEnabled();
        if (shadersActive) {
            if (!cfg.shaderSupport) return;
            if (iris.isRenderingShadowPass()) return;
        }
        render(cam);
    }

    /**
     * The getters below expose the scenic state to other code; the arrays are the live fields, not
     * copies.
     */
    public static float scenicMode01() {
        return frameScenic ? 1f : 0f;
    }

    public static float scenicAnchorCloudX() {
        return scenicAnchorCX;
    }

    public static float scenicAnchorCloudZ() {
        return scenicAnchorCZ;
    }

    public static int scenicPlaceCount() {
        return scenicPlaceCount;
    }

    public static float[] scenicBaseW() {
        return scenicBaseW;
    }

    public static float[] scenicPlace() {
        return scenicPlace;
    }

    /** True when the clouds should be drawn from the shader pack's clouds pass. */
    public static boolean wantsCloudsPassDraw() {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        if (!cfg.enabled || !cfg.shaderSupport) return false;
        return IrisCompat.instance().isShadersEnabled();
    }

    /**
     * Builds the frame's layer table, checks it against the cache, lays out the vertical bands,
     * streams chunks and draws. The order matters: the snapshot must follow the layer writes, the
     * band layout must follow the field reset, and drawing needs the chunk and coverage updates
     * done first.
     */
    private static void render(Vec3 cameraPos) {
        if (failed) return;
        Matrix4f proj = frameProjection;
        if (proj == null) return;
        // On the first call this also detects a non-OpenGL backend and switches to Vulkan mode.
        if (!ensureLoaded()) return;
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        WeatherState activeStage = null; // stays null in preview mode
        cirrusActive = false;
        // 0 when dynamic weather is off, otherwise the value for the realism setting; the same
        // value goes to the noise, the mesher, the coverage pass, the cirrus shader and the
        // snapshot.
        curRegionScale = cfg.dynamicWeather ? DynamicSkies.regionScale(cfg.realisticMode) : 0f;
        // Bands are reset every frame so only the dynamic-skies branch leaves anything but the -9
        // to 9 defaults.
        Arrays.fill(curLayerBandLo, -9f);
        Arrays.fill(curLayerBandHi, 9f);
        cirrusBandLo = -9f;
        cirrusBandHi = 9f;
        frameSatMode = false;
        // Real-life weather: a satellite cloud field replaces the procedural layer stack
        boolean satEnabled = cfg.realLifeWeather && cfg.realisticMode;
        if (satEnabled) {
            double camWX = cameraPos.x(), camWZ = cameraPos.z();
            // The first satellite frame, or a new latitude or longitude, anchors at the camera and
            // clears the cached field so no data from the old place is shown.
            if (!satAnchorSet || cfg.realLifeLat != satPickedLat || cfg.realLifeLon != satPickedLon) {
                satAnchorSet = true;
                satPickedLat = cfg.realLifeLat;
                satPickedLon = cfg.realLifeLon;
                satAnchorWorldX = camWX;
                satAnchorWorldZ = camWZ;
                SatelliteClouds.clear();
            }
            double mpp = cfg.metersPerBlock();
            // Half width of the fetched region in blocks; e.g. a 2000-block radius, 1.6 overscan
            // and 10 m per block give 3200 blocks and a 64 km region.
            double halfBlocks = cfg.renderRadiusBlocks() * SAT_OVERSCAN;
            double regionKm = 2.0 * halfBlocks * mpp / 1000.0;
            // Refetch when the camera has drifted away from the field centre or the field is older than 10 minutes
            SatelliteClouds.Field f = SatelliteClouds.latest();
            // A fetch is needed when nothing is cached, when the camera is more than 35% of the
            // radius from the field centre, e.g. 700 blocks at radius 2000, or when the field is
            // older than 10 minutes.
            boolean need = f == null
                    || Math.hypot(camWX - f.centerWorldX(), camWZ - f.centerWorldZ()) > cfg.renderRadiusBlocks() * 0.35
                    || System.currentTimeMillis() - f.fetchedAtMs() > 10 * 60_000L;
            if (need) {
                // Camera offset from the anchor as a latitude/longitude offset (+z is south)
                double dLat = -(camWZ - satAnchorWorldZ) * mpp / 111_320.0;
                double dLon = (camWX - satAnchorWorldX) * mpp
                        / (111_320.0 * Math.cos(Math.toRadians(satPickedLat)));
                // Requests a field centred on the shifted location, passing the camera's world X
                // and Z along with it.
                SatelliteClouds.requestRefresh(satPickedLat + dLat, satPickedLon + dLon, regionKm,
                        camWX, camWZ, 12_000L);
            }
            // Each backend holds its own copy of the satellite data: Vulkan receives the field
            // itself, OpenGL refreshes SatelliteTexture.
            if (vulkanMode) VulkanCloudRenderer.updateSatCoverage(SatelliteClouds.latest());
            else SatelliteTexture.update();
        } else if (satAnchorSet) {
            satAnchorSet = false;
        }
        // Satellite mode takes over only once the backend reports its data ready; until then the
        // weather or preview path below runs.
        boolean satActive = satEnabled && (vulkanMode ? VulkanCloudRenderer.satReady() : SatelliteTexture.ready());
        // One cumulus layer in slot 0 that the mesher combines with the satellite coverage; scenic
        // mode is forced off.
        if (satActive) {
            frameSatMode = true;
            frameScenic = false;
            // The weather controller keeps running, so stage-based fog, shadows and colours still
            // follow the weather.
            WeatherController.update(frameWorld, frameTickDelta);
            activeStage = WeatherController.current();
            // One cumulus deck shaped by the satellite field
            curLayerVoxelScale[0] = cfg.voxelScaleFor(ShapeType.CUMULUS);
            writeLayer(0, cfg.shapeFor(ShapeType.CUMULUS), cfg.shapeFor(ShapeType.CUMULUS).coverage);
            curLayerCount = 1;
        } else if (cfg.weatherEnabled) {
            WeatherController.update(frameWorld, frameTickDelta);
            WeatherState st = WeatherController.current();
            activeStage = st;
            boolean scenic = cfg.scenicMode;
            frameScenic = scenic;
            if (scenic) {
                double ddx = cameraPos.x() - scenicAnchorX, ddz = cameraPos.z() - scenicAnchorZ;
                // First scenic frame, or more than 1024 blocks from the anchor, compared squared.
                // scenicReanchored is true only when an anchor already existed, so the first
                // anchoring does not force a crossfade.
                if (!scenicAnchorSet || ddx * ddx + ddz * ddz > 1024.0 * 1024.0) {
                    scenicReanchored = scenicAnchorSet;
                    scenicAnchorX = cameraPos.x();
                    scenicAnchorZ = cameraPos.z();
                    // Stored in cloud space by subtracting the wind offset, which at this point is
                    // still the previous frame's value.
                    scenicAnchorCX = (float) (scenicAnchorX - frameWindX);
                    scenicAnchorCZ = (float) (scenicAnchorZ - frameWindZ);
                    scenicAnchorSet = true;
                }
            } else scenicAnchorSet = false;
            // Next free layer slot; cirrus layers never use one.
            int vi = 0;
            if (cfg.dynamicWeather && !scenic) {
                // Dynamic skies: each layer carries its own elevation band
                DynamicSkies.DynLayer[] dyn = DynamicSkies.layersFor(st);
                // Layers stop at MAX_LAYERS filled slots; a layer whose type is disabled is
                // skipped without using a slot.
                for (int i = 0; i < dyn.length && vi < MAX_LAYERS; i++) {
                    DynamicSkies.DynLayer layer = dyn[i];
                    if (!cfg.typeOn(layer.type())) continue;
                    // Cirrus becomes the flat sheet instead of a voxel layer; if several cirrus
                    // layers appear, the last one captured sets the sheet and its band.
                    if (layer.type() == ShapeType.CIRRUS) {
                        cirrusBandLo = layer.bandLo();
                        cirrusBandHi = layer.bandHi();
                        captureCirrus(cfg.shapeFor(layer.type()), layer.coverage(), i);
                    }
                    else {
                        curLayerBandLo[vi] = layer.bandLo();
                        curLayerBandHi[vi] = layer.bandHi();
                        curLayerVoxelScale[vi] = cfg.voxelScaleFor(layer.type());
                        writeLayer(vi++, cfg.shapeFor(layer.type()), layer.coverage());
                    }
                }
            } else for (int i = 0; i < st.layers.length && vi < MAX_LAYERS; i++) {
                WeatherState.Layer layer = st.layers[i];
                if (!cfg.typeOn(layer.type())) continue;
                if (layer.type() == ShapeType.CIRRUS) captureCirrus(cfg.shapeFor(layer.type()), layer.coverage(), i);
                else {
                    if (scenic) scenicSlotType[vi] = layer.type();
                    curLayerVoxelScale[vi] = cfg.voxelScaleFor(layer.type());
                    writeLayer(vi++, cfg.shapeFor(layer.type()), layer.coverage());
                }
            }
            // Scenic mode: the stage's scene may add a cumulonimbus wall, then places the layers
            if (scenic) {
                long variant = ScenicSkies.variant(st, scenicAnchorX, scenicAnchorZ);
                int wallSlot = -1;
                // The wall needs a scene that asks for it, a free slot and an enabled cumulonimbus
                // type; otherwise wallSlot stays -1 and compose receives that.
                if (ScenicSkies.usesWall(st, variant) && vi < MAX_LAYERS && cfg.typeOn(ShapeType.CUMULONIMBUS)) {
                    DynamicCloudsConfig.ShapeParams cb = cfg.shapeFor(ShapeType.CUMULONIMBUS);
                    // Outside realistic mode the wall is scaled up: footprint times 10, thickness
                    // times 12, detail and raggedness doubled; realistic mode keeps the configured
                    // sizes.
                    float up = cfg.realisticMode ? 1f : 10f;
                    float upT = cfg.realisticMode ? 1f : 12f;
                    scenicWall.base = cb.base;
                    scenicWall.footprint = cb.footprint * up;
                    scenicWall.thickness = cb.thickness * upT;
                    scenicWall.plumpness = cb.plumpness;
                    scenicWall.detail = cb.detail * (cfg.realisticMode ? 1f : 2f);
                    scenicWall.baseRagged = cb.baseRagged * (cfg.realisticMode ? 1f : 2f);
                    // Stretch is capped at 1.5 and gradient raised to at least 0.45; the colour is
                    // fixed to white and opacity 240, which writeLayer turns into about 0.94.
                    scenicWall.stretch = Math.min(cb.stretch, 1.5f);
                    scenicWall.gradient = Math.max(0.45f, cb.gradient);
                    scenicWall.morphology = DynamicCloudsConfig.MORPH_CUMULONIMBUS;
                    scenicWall.edgeOpacity = cb.edgeOpacity;
                    scenicWall.edgeFadeDepth = cb.edgeFadeDepth;
                    scenicWall.jagged = cb.jagged;
                    scenicWall.brightness = 1f;
                    scenicWall.red = 255;
                    scenicWall.green = 255;
                    scenicWall.blue = 255;
                    scenicWall.opacity = 240;
                    wallSlot = vi;
                    scenicSlotType[vi] = ShapeType.CUMULONIMBUS;
                    curLayerVoxelScale[vi] = cfg.voxelScaleFor(ShapeType.CUMULONIMBUS);
                    // The wall is written with coverage 0; compose receives its slot index
                    // separately.
                    writeLayer(vi++, scenicWall, 0f);
                }
                // compose fills the base weights and placements for the filled slots and returns
                // the placement count.
                scenicPlaceCount = ScenicSkies.compose(st, variant, scenicSlotType, vi, wallSlot,
                        cfg.realisticMode, scenicBaseW, scenicPlace);
                scenicSceneId = ScenicSkies.sceneId(st, variant);
                if (scenicSceneId != scenicLoggedScene || st != scenicLoggedStage) {
                    scenicLoggedScene = scenicSceneId;
                    scenicLoggedStage = st;
                    DynamicClouds.LOGGER.info("[Dynamic Clouds] scenic scene: stage={} scene={} wall={} placements={} anchor=({}, {})",
                            st, (int) scenicSceneId, wallSlot >= 0, scenicPlaceCount,
                            (int) scenicAnchorX, (int) scenicAnchorZ);
                }
            }
            // Slots filled this frame, wall included.
            curLayerCount = vi;
        } else {
            // Preview mode: show the chosen shape type standing in for the weather cycle.
            frameScenic = false;
            DynamicCloudsConfig.ShapeParams p = cfg.shapeFor(cfg.previewType);
            if (cfg.previewType == ShapeType.CIRRUS) {
                captureCirrus(p, p.coverage, 0);
                // A cirrus preview leaves no voxel layers, so only the sheet is drawn.
                curLayerCount = 0;
            } else {
                curLayerVoxelScale[0] = cfg.voxelScaleFor(cfg.previewType);
                writeLayer(0, p, p.coverage);
                curLayerCount = 1;
            }
        }
        // Runs once the layer table is final, with the previous frame's wind offset and the pause
        // state.
        StuckClouds.update(frameWorld, cameraPos.x(), cameraPos.z(), frameWindX, frameWindZ, curLayerData,
                curLayerCount, Minecraft.getInstance().isPaused());
        // CloudNoise receives the same region, scenic and stuck inputs that generateChunk sends to
        // the compute shader.
        CloudNoise.setRegion(curRegionScale, curLayerBandLo, curLayerBandHi);
        CloudNoise.setScenic(frameScenic, scenicAnchorCX, scenicAnchorCZ,
                scenicBaseW, scenicPlace, scenicPlaceCount);
        CloudNoise.setStuck(StuckClouds.uniformData(), StuckClouds.count(),
                (float) frameWindX, (float) frameWindZ);
        // Any parameter change invalidates the field: crossfade on a stage change, else rebuild
        float[] snap = layerSnapshot(curLayerCount);
        if (!Arrays.equals(snap, lastParams)) {
            boolean stageChange = cfg.smoothTransitions && activeStage != null
                    && (activeStage != lastStage || scenicReanchored)
                    && !chunks.isEmpty();
            if (stageChange) beginTransition();
            else clearChunks();
            // Each reset stores a new array, which the coverage passes detect by reference.
            lastParams = snap;
        }
        // Consumed by the change check above, so a re-anchor forces at most one crossfade.
        scenicReanchored = false;
        lastStage = activeStage;
        // Each layer's own band is padded, then bands are merged across layers and
        // subdivided by vertical distance from the camera.
        int[][] layerBands = new int[curLayerCount][3];
        for (int i = 0; i < curLayerCount; i++) {
            int o = i * LAYER_FLOATS;
            float base = curLayerData[o];
            float thick = curLayerData[o + 3];
            float detail = curLayerData[o + 5];
            float ragged = curLayerData[o + 6];
            // Padding: below by baseRagged plus 6, above by thickness plus detail plus 8. E.g.
            // base 1200, thickness 400, detail 30 and ragged 20 give the band 1174 to 1638 at the
            // layer's own scale.
            layerBands[i][0] = (int) Math.floor(base - ragged - 6f);
            layerBands[i][1] = (int) Math.ceil(base + thick + detail + 8f);
            layerBands[i][2] = curLayerVoxelScale[i]; // this layer's own (slider) scale
        }
        // Sorted by bottom so the merge only needs to look at the last merged band.
        Arrays.sort(layerBands, Comparator.comparingInt(b -> b[0]));
        List<int[]> merged = new ArrayList<>();
        for (int[] b : layerBands) {
            int[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            // E.g. bands 1174–1638 at scale 2 and 1650–2400 at scale 4: 1650 is within 1638 + 24,
            // so they merge into 1174–2400 at scale 2.
            if (last != null && b[0] <= last[1] + 24) { // overlapping or nearly adjacent bands merge
                last[1] = Math.max(last[1], b[1]);
                last[2] = Math.min(last[2], b[2]);      // merged band takes the finer scale
            } else merged.add(new int[]{b[0], b[1], b[2]});
        }
        // Camera height snapped to the middle of its 512-block slab, e.g. y 70 gives 256 and y 700
        // gives 768, so small vertical moves keep the band layout unchanged.
        int camRefY = ((int) Math.floor(cameraPos.y() / 512.0)) * 512 + 256;
        List<int[]> bands = new ArrayList<>(); // {lo, hi, scale}
        for (int[] b : merged) subdivideBand(b[0], b[1], camRefY, b[2], bands);
        int yTop, yBottom;
        // With no voxel layers the cull range collapses to the cirrus base, or to camRefY when
        // cirrus is off as well.
        if (merged.isEmpty()) {
            yBottom = yTop = cirrusActive ? (int) cirrusBase : camRefY;
        } else {
            yBottom = merged.get(0)[0];
            yTop = merged.get(merged.size() - 1)[1];
        }
        // Raises the top to the cirrus height so the far-plane calculation below reaches the
        // sheet.
        if (cirrusActive) yTop = Math.max(yTop, (int) cirrusBase);
        cullYMin = yBottom;
        cullYMax = yTop;
        // Flattened layout compared with lastBandsSig; any change in a bottom, top or scale
        // counts.
        int[] sig = new int[bands.size() * 3];
        for (int i = 0; i < bands.size(); i++) {
            sig[i * 3] = bands.get(i)[0];
            sig[i * 3 + 1] = bands.get(i)[1];
            sig[i * 3 + 2] = bands.get(i)[2];
        }
        if (!Arrays.equals(sig, lastBandsSig)) {
            // Band layout changed: keep drawing the old field until the new one is generated
            // (or 4 s pass, see updateChunks).
            if (!chunks.isEmpty() && outgoing.isEmpty()) {
                outgoing.putAll(chunks);
                chunks.clear();
                lodRebuild = true;
                lodRebuildStart = System.nanoTime();
            } else clearChunks();
            lastBandsSig = sig;
        }
        // Updated only here, so the stuck clouds, scenic anchor and noise inputs above used the
        // previous frame's offset, while streaming and drawing below use this frame's.
        double[] wind = windOffset(WindController.speed(), WindController.angle());
        frameWindX = wind[0];
        frameWindZ = wind[1];
        // Reach: the configured radius, extended in realistic mode so high decks stay visible overhead
        double maxReach = LOD_RADIUS[LOD_RADIUS.length - 1];
        double baseReach = Math.min(cfg.renderRadiusBlocks(), maxReach);
        double ourDist = baseReach;
        // Realistic mode: the reach grows with the height of the highest layer base above the
        // camera divided by 0.364, capped at the outermost ring; e.g. a base 1000 blocks above
        // gives about 2747 blocks.
        if (cfg.realisticMode) {
            double maxBase = 0.0;
            for (int i = 0; i < curLayerCount; i++) maxBase = Math.max(maxBase, curLayerData[i * LAYER_FLOATS]);
            double upReach = Math.max(0.0, maxBase - cameraPos.y());
            ourDist = Math.min(maxReach, Math.max(baseReach, upReach / 0.364));
        }
        // Dynamic cloud distance: weather fog shrinks the reach toward 700 blocks, smoothed over time
        double fullDist = ourDist;
        // Fog alpha 0.12 gives t = 0 and 0.80 gives t = 1, where the target is 700 blocks; the fog
        // alpha here is the previous frame's, since updateFog runs later.
        if (cfg.dynamicCloudDistance && cfg.weatherFog) {
            double t = Math.max(0.0, Math.min(1.0, (fogAlpha - 0.12f) / 0.68f));
            double target = fullDist + (DYN_MIN_DIST - fullDist) * t;
            // The first use, or after close sets it to -1, jumps straight to the target; later
            // frames close 5% of the gap each frame.
            dynDistCur = dynDistCur <= 0 ? target : dynDistCur + (target - dynDistCur) * 0.05;
            // The reach never drops below 700 blocks, unless the full reach is shorter, and never
            // exceeds the full reach.
            ourDist = Math.min(fullDist, Math.max(DYN_MIN_DIST, dynDistCur));
            frameDynActive = ourDist < fullDist * 0.98;
        } else {
            dynDistCur = fullDist;
            frameDynActive = false;
        }
        // Vulkan diagnostic, at most once every 5 s: counts faces and chunks with geometry, in the
        // shared arena or in their own buffer.
        if (vulkanMode && System.nanoTime() - vkDiagNanos > 5_000_000_000L) {
            vkDiagNanos = System.nanoTime();
            long totalFaces = 0;
            int withGeom = 0, inArena = 0, dedicated = 0;
            for (CloudChunk ch : chunks.values()) {
                if (ch.vk == null) continue;
                totalFaces += ch.vk.faceCount;
                if (ch.vk.hasGeometry()) withGeom++;
                if (ch.vk.offsetFaces >= 0) inArena++;
                else if (ch.vk.dedicated != null) dedicated++;
            }
            DynamicClouds.LOGGER.info("[Dynamic Clouds] vk diag: layers={} bands={} chunks={} reach={} | faces={} withGeom={} arena={} dedicated={}",
                    curLayerCount, bands.size(), chunks.size(), (int) ourDist, totalFaces,
                    withGeom, inArena, dedicated);
        }
        // Evolution runs before streaming, so chunks it stales are queued for regeneration in the
        // same frame.
        advanceEvolution();
        // Streaming works in cloud space: the camera position minus the wind offset.
        updateChunks(cameraPos.x() - wind[0], cameraPos.z() - wind[1], bands, ourDist);
        // Stored for the cirrus sheet, which is centred on the cloud-space camera and sized by the
        // reach.
        frameCloudCamX = cameraPos.x() - wind[0];
        frameCloudCamZ = cameraPos.z() - wind[1];
        frameOurDist = ourDist;
        // Terrain interaction: keep the heightfield following the player
        if (cfg.terrainInteraction) {
            if (vulkanMode) {
                // The Vulkan path receives the field as CPU data with a version counter
                TerrainHeightField.updateData(frameWorld, cameraPos.x(), cameraPos.z());
                VulkanCloudRenderer.updateTerrain(TerrainHeightField.data(), TerrainHeightField.version());
            } else TerrainHeightField.update(frameWorld, cameraPos.x(), cameraPos.z());
            invalidateTerrainChunks();
        }
        // Far plane from the actual reach: horizontal reach plus the field's vertical extent, with a margin
        double upReach = Math.max(0.0, yTop - cameraPos.y());
        float slantFar = (float) (Math.sqrt(ourDist * ourDist + upReach * upReach) * 1.15);
        Matrix4f pure = frameProjectionPure;
        Matrix4f cloudProj;
        if (pure != null) {
            // extra = pure⁻¹·proj; widening pure and multiplying by extra reproduces proj with
            // only the far plane moved.
            Matrix4f extra = new Matrix4f(pure).invert().mul(proj);
            cloudProj = new Matrix4f(extendFarPlane(pure, slantFar)).mul(extra);
        } else {
            cloudProj = extendFarPlane(proj, slantFar);
        }
        // Cloud-space ModelView: chunks live in wind-relative space, so translate by wind minus camera
        Matrix4f mvCloud = frameView != null ? new Matrix4f(frameView)
                : new Matrix4f(RenderSystem.getModelViewMatrixCopy());
        // Chunks are built in cloud space, so X and Z shift by wind minus camera; Y only by the
        // camera height.
        mvCloud.translate((float) (wind[0] - cameraPos.x()), (float) (-cameraPos.y()),
                (float) (wind[1] - cameraPos.z()));
        // Fog updates after the reach calculation, so the dynamic distance above used last frame's
        // fog alpha.
        updateFog(cameraPos, wind, frameWorld, frameTickDelta);
        // On OpenGL with a shader pack the coverage map is not rebuilt, matching the skipped
        // shadow pass.
        if (vulkanMode) ensureCoverageVulkan(cameraPos, wind);
        else if (!shadersActive) ensureCoverageMap(cameraPos, wind);
        drawChunks(mvCloud, cloudProj, frameWorld, frameTickDelta);
    }

    /** True when the camera block has no sky light. */
    private static boolean cameraUnderground(ClientLevel world) {
        Camera cam = Minecraft.getInstance().gameRenderer.mainCamera();
        return world != null && cam != null
                && world.getBrightness(LightLayer.SKY, cam.blockPosition()) <= 0;
    }

    /** Tracks the view fog: weather haze by stage, and in-cloud fog when the camera is inside
     *  a cloud cell. Smoothed so transitions fade instead of pop. */
    private static void updateFog(Vec3 cameraPos, double[] wind, ClientLevel level, float tickDelta) {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        // Brightness factor from the sun height, at least 0.18; at noon the sun's y is about 0.94,
        // giving about 1.47.
        float day = Math.max(0.18f, sunDirection(level, tickDelta).y * 1.3f + 0.25f);
        float target = 0f, tr = 0.72f * day, tg = 0.74f * day, tb = 0.78f * day;
        if (cfg.weatherEnabled && !cameraUnderground(level)) {
            // Stage haze only applies while the camera is not above the clouds; the stage value
            // times the configured density, capped at 0.85, wins when it exceeds the current
            // target.
            if (cfg.weatherFog && !WeatherController.cameraAboveClouds()) {
                float h = Math.min(0.85f, stageHaze(WeatherController.current()) * cfg.weatherFogDensity);
                if (h > target) {
                    target = h;
                    float g = 0.72f * day;
                    // Haze is tinted slightly toward blue.
                    tr = g; tg = g * 1.02f; tb = g * 1.08f;
                }
            }
            // Tests the layers in slot order at the camera's cloud-space voxel cell and stops at
            // the first layer that contains it.
            if (cfg.fogInClouds) {
                float cx = (float) (cameraPos.x() - wind[0]);
                float cy = (float) cameraPos.y();
                float cz = (float) (cameraPos.z() - wind[1]);
                for (int i = 0; i < curLayerCount; i++) {
                    int o = i * LAYER_FLOATS;
                    // Sample at the centre of the voxel cell containing the camera
                    float vs = Math.max(1, curLayerVoxelScale[i]);
                    // E.g. cx 37 with voxel scale 8 samples at 36, the centre of the cell from 32
                    // to 40.
                    final float sx = (float) (Math.floor(cx / vs) * vs + vs * 0.5f);
                    final float sy = (float) (Math.floor(cy / vs) * vs + vs * 0.5f);
                    final float sz = (float) (Math.floor(cz / vs) * vs + vs * 0.5f);
                    if (CloudNoise.layerCloud(curLayerData, o, sx, sy, sz)) {
                        // In-cloud density is clamped to 0..0.98 and replaces the haze only when
                        // larger.
                        float h = Math.min(0.98f, Math.max(0.0f, cfg.fogDensity));
                        if (h > target) {
                            target = h;
                            // Grey from the layer's brightness times its gradient shade at the
                            // camera height, times the day factor, capped at 1.
                            float shade = curLayerData[o + 9] * CloudNoise.gradientShade(curLayerData, o, cy);
                            shade = Math.min(1.0f, shade * day);
                            tr = shade; tg = shade; tb = shade;
                        }
                        break;
                    }
                }
            }
        }
        if (target > 0) { fogR = tr; fogG = tg; fogB = tb; }
        long now = System.nanoTime();
        // The time step is capped at 0.1 s and is 0 on the first call, so a hitch cannot jump the
        // fog.
        float dt = fogLastNanos == 0 ? 0f : Math.min(0.1f, (now - fogLastNanos) / 1e9f);
        fogLastNanos = now;
        // Exponential ease at rate 5 per second: a 16 ms frame closes about 8% of the gap, and the
        // 0.1 s cap limits one step to half the gap.
        fogAlpha += (target - fogAlpha) * Math.min(1f, dt * 5f);
    }

    private static float stageHaze(WeatherState stage) {
        return switch (stage) {
            // Every other stage contributes no haze.
            case RAIN -> 0.08f;
            case STORM -> 0.15f;
            case ORCAN -> 0.32f;
            default -> 0.0f;
        };
    }

    /** Accumulates the wind drift offset over real time; frozen while the game is paused. */
    private static double[] windOffset(double windSpeed, double windAngle) {
        long now = System.nanoTime();
        // While paused the clock is kept current, so resuming does not add the paused time.
        if (Minecraft.getInstance().isPaused()) {
            windLastNanos = now;
            return new double[]{windOffX, windOffZ};
        }
        // The first call only records the time.
        if (windLastNanos != 0L) {
            double dt = (now - windLastNanos) / 1e9;
            // Steps of 1 s or more, or non-positive ones, are dropped so a long hitch does not
            // jump the clouds.
            if (dt > 0.0 && dt < 1.0) {
                // The angle is in degrees; e.g. 90° with speed 10 for 0.5 s adds 5 to Z and
                // nothing to X.
                double rad = Math.toRadians(windAngle);
                windOffX += Math.cos(rad) * windSpeed * dt;
                windOffZ += Math.sin(rad) * windSpeed * dt;
            }
        }
        windLastNanos = now;
        return new double[]{windOffX, windOffZ};
    }

    /** True for a projection with the conventional (non-reversed) depth mapping. */
    private static boolean classicDepth(Matrix4f p) {
        // A standard perspective matrix has a negative m22; a positive m22 is treated as reversed
        // depth, and a null projection likewise.
        return p != null && p.m22() < 0;
    }

    /** GL_LEQUAL for conventional depth, GL_GEQUAL for reversed depth. */
    public static int cloudDepthFunc() {
        return classicDepth(frameProjection) ? GL11.GL_LEQUAL : GL11.GL_GEQUAL;
    }

    /** World-space Y bounds of the field, used for frustum-culling chunks. */
    private static float cullYMin = 150f, cullYMax = 400f;

    /** World-space origin the satellite field is drawn around. */
    private static double satDrawOriginX() {
        // Vulkan uses the centre of the latest field, or 0 when there is none; OpenGL uses the
        // origin stored with the texture.
        if (vulkanMode) {
            SatelliteClouds.Field f = SatelliteClouds.latest();
            return f != null ? f.centerWorldX() : 0.0;
        }
        return SatelliteTexture.originX();
    }
    private static double satDrawOriginZ() {
        if (vulkanMode) {
            SatelliteClouds.Field f = SatelliteClouds.latest();
            return f != null ? f.centerWorldZ() : 0.0;
        }
        return SatelliteTexture.originZ();
    }

    /** Widens a projection's far plane (keeps near, rewrites the depth params). */
    private static Matrix4f extendFarPlane(Matrix4f p, float desiredFar) {
        // Reads the matrix in [0,1] depth form. With m22 < 0 it takes m22 = f/(n−f) and m32 =
        // f·n/(n−f), so n = m32/m22 and f = m22·n/(1+m22); otherwise it takes the reversed form
        // m22 = n/(f−n), m32 = f·n/(f−n). Any matrix it cannot decode is returned unchanged.
        float m22 = p.m22(), m32 = p.m32();
        if (Math.abs(m22) < 1e-9f) return p;
        if (m22 < 0) {
            float near = m32 / m22;
            float denom = 1f + m22;
            if (!(near > 0) || Math.abs(denom) < 1e-9f) return p;
            float currentFar = m22 * near / denom;
            // Never narrows: a far plane already at or beyond desiredFar keeps the original
            // matrix.
            if (!(currentFar > near) || currentFar >= desiredFar) return p;
            Matrix4f out = new Matrix4f(p);
            out.m22(desiredFar / (near - desiredFar));
            out.m32(desiredFar * near / (near - desiredFar));
            return out;
        }
        float near = m32 / (m22 + 1f);
        float currentFar = m32 / m22;
        if (!(near > 0) || currentFar >= desiredFar) return p;
        Matrix4f out = new Matrix4f(p);
        // Rewrites the reversed form for the new far plane with the same near plane.
        out.m22(near / (desiredFar - near));
        out.m32(desiredFar * near / (desiredFar - near));
        return out;
    }

    // ---- Chunk streaming ----
    private static final int[] LOD_SCALE = {1, 2, 4, 8, 16, 32, 64, 128};
    private static final int[] LOD_RADIUS = {384, 896, 1920, 3968, 8064, 16320, 32640, 65280};
    /**
     * Indexed by day number modulo 8: full brightness at phase 0, none at phase 4.
     */
    private static final float[] MOON_PHASE_BRIGHTNESS = {1f, 0.75f, 0.5f, 0.25f, 0f, 0.25f, 0.5f, 0.75f};

    /** Splits a vertical band into sub-bands whose voxel scale grows with vertical distance
     *  from the camera; the band's own scale is the floor. */
    private static void subdivideBand(int bottom, int top, int camRefY, int floor, List<int[]> out) {
        if (camRefY <= bottom) {
            for (int cur = bottom; cur < top; ) {
                int s = Math.max(scaleForVerticalDistance(cur - camRefY), floor);
                int end = Math.min(top, cur + MAX_GRID_Y * s);
                out.add(new int[]{cur, end, s});
                cur = end;
            }
        } else if (camRefY >= top) {
            // With the camera above the band the walk starts at the top, so the finest cells sit
            // nearest the camera.
            for (int cur = top; cur > bottom; ) {
                int s = Math.max(scaleForVerticalDistance(camRefY - cur), floor);
                int start = Math.max(bottom, cur - MAX_GRID_Y * s);
                out.add(new int[]{start, cur, s});
                cur = start;
            }
        } else { // camera inside: split at the camera
            subdivideBand(bottom, camRefY, camRefY, floor, out);
            subdivideBand(camRefY, top, camRefY, floor, out);
        }
    }

    private static int scaleForVerticalDistance(int dy) {
        for (int lod = 0; lod < LOD_SCALE.length; lod++) {
            if (dy <= LOD_RADIUS[lod]) return LOD_SCALE[lod];
        }
        // Beyond the last radius the coarsest scale applies.
        return LOD_SCALE[LOD_SCALE.length - 1];
    }

    /** Current cloud-evolution clock. */
    public static float evoTime() { return (float) evoT; }

    private static void advanceEvolution() {
        long now = System.nanoTime();
        // The step is 0 on the first call and capped at 0.25 s.
        double dt = evoNanos == 0 ? 0.0 : Math.min(0.25, (now - evoNanos) * 1.0e-9);
        evoNanos = now;
        // Published before advancing, so this frame's noise uses the previous clock value.
        CloudNoise.setEvoTime((float) evoT);
        float speed = Math.max(0f, Math.min(EVO_MAX_SPEED, DynamicCloudsConfig.get().cloudEvolutionSpeed));
        // Speed is clamped to 0..0.3; at 0 the clock stands still.
        if (speed <= 0f || dt <= 0.0) return;
        evoT += dt * EVO_RATE * speed;
        // Nothing is staled while a transition or band rebuild is under way or when there are no
        // chunks, and the quota does not grow then.
        if (lodRebuild || !outgoing.isEmpty() || chunks.isEmpty()) return;
        // E.g. 600 chunks at 60 fps add 600 × (1/60) / 12, about 0.83 per frame.
        evoQuota += chunks.size() * (dt / EVO_CYCLE);
        int k = (int) evoQuota;
        if (k <= 0) return;
        evoQuota -= k;
        // Stale the k oldest chunks so they regenerate from the drifted noise
        while (k-- > 0) {
            CloudChunk oldest = null;
            for (CloudChunk ch : chunks.values()) {
                if (ch.stale) continue;
                if (oldest == null || ch.evoStamp < oldest.evoStamp) oldest = ch;
            }
            if (oldest == null) break;
            oldest.stale = true;
        }
    }

    /**
     * For each LOD ring, lists the chunks whose square overlaps the ring between the previous
     * radius and this one, capped by maxFar, then closes live chunks outside every ring and
     * generates the nearest missing or stale ones within the frame budget.
     */
    private static void updateChunks(double camX, double camZ, List<int[]> bands, double maxFar) {
        Set<Long> wanted = new HashSet<>();
        List<long[]> toGen = new ArrayList<>(); // {distSq, lod, cx, cz}
        for (int lod = 0; lod < LOD_SCALE.length; lod++) {
            int cws = CHUNK_VOX * LOD_SCALE[lod];
            double inner = lod == 0 ? 0 : LOD_RADIUS[lod - 1];
            // The outer edge reaches one chunk width past the radius, so neighbouring rings
            // overlap; e.g. LOD 0 reaches 384 + 128 = 512 while LOD 1 starts at 384.
            double outer = Math.min(LOD_RADIUS[lod] + cws, maxFar); // cap = actual field reach
            // Rings wholly beyond the reach are skipped.
            if (inner >= outer) continue;
            int camCX = (int) Math.floor(camX / cws);
            int camCZ = (int) Math.floor(camZ / cws);
            // E.g. outer 512 with 128-unit chunks gives 5 chunks each side of the camera chunk.
            int maxRing = (int) Math.ceil(outer / cws) + 1;
            for (int dz = -maxRing; dz <= maxRing; dz++) {
                for (int dx = -maxRing; dx <= maxRing; dx++) {
                    int wcx = camCX + dx, wcz = camCZ + dz;
                    double ccx = (wcx + 0.5) * cws, ccz = (wcz + 0.5) * cws;
                    double dist = Math.max(Math.abs(ccx - camX), Math.abs(ccz - camZ)); // Chebyshev to camera
                    double half = cws * 0.5;
                    // Keeps a chunk whose square touches the ring: not wholly inside the inner
                    // radius and not wholly outside the outer one, by Chebyshev distance.
                    if (dist + half <= inner || dist - half >= outer) continue;
                    long k = key(lod, wcx, wcz);
                    wanted.add(k);
                    CloudChunk have = chunks.get(k);
                    if (have == null || have.stale) { // missing or stale -> regenerate
                        double ex = ccx - camX, ez = ccz - camZ;
                        // Squared Euclidean distance from the camera orders generation, nearest
                        // first.
                        toGen.add(new long[]{(long) (ex * ex + ez * ez), lod, wcx, wcz});
                    }
                }
            }
        }
        chunks.entrySet().removeIf(e -> {
            if (!wanted.contains(e.getKey())) {
                e.getValue().close();
                return true;
            }
            return false;
        });
        // Free the old field once the new one is complete, or after 4 s at the latest
        if (lodRebuild && (toGen.isEmpty() || System.nanoTime() - lodRebuildStart > 4_000_000_000L)) {
            freeOutgoing();
            lodRebuild = false;
        }
        if (toGen.isEmpty()) return;
        toGen.sort(Comparator.comparingLong(a -> a[0]));
        // Nearest first, limited per frame by chunk count and compute thread count
        int budget = GEN_BUDGET;
        long threadBudget = 12_000_000;
        for (long[] g : toGen) {
            if (budget-- <= 0 || threadBudget <= 0) break;
            threadBudget -= generateChunk((int) g[1], (int) g[2], (int) g[3], bands);
        }
    }

    /** Vulkan path: meshes one chunk through VulkanCloudRenderer. */
    private static long generateChunkVulkan(int lod, int wcx, int wcz, List<int[]> bands, int scale, int cws) {
        List<VkCloudDispatch.Band> vkBands = new ArrayList<>(bands.size());
        long threads = 0;
        for (int[] band : bands) {
            // Grid sizing is the same as in generateChunk.
            int bandScale = Math.max(band[2], scale);
            int gsXZ = Math.max(1, CHUNK_VOX / (bandScale / scale));
            int bandHeight = Math.max(band[1] - band[0], LOCAL_Y);
            int gridY = Math.min(ceilTo(ceilDiv(bandHeight, bandScale), LOCAL_Y), MAX_GRID_Y);
            vkBands.add(new VkCloudDispatch.Band(gsXZ, gridY, gsXZ,
                    (float) wcx * cws, band[0], (float) wcz * cws, bandScale));
            threads += (long) gsXZ * gsXZ * gridY;
        }
        DynamicCloudsConfig gcfg = DynamicCloudsConfig.get();
        float tStrength = gcfg.terrainInteraction && VulkanCloudRenderer.terrainReady()
                ? terrainStrengthFor(lod) : 0f;
        // Order: field origin X and Z, cell size, resolution, margin, strength, wind X and Z; null
        // when terrain does not apply to this LOD.
        float[] terrain = tStrength > 0 ? new float[]{
                TerrainHeightField.originX(), TerrainHeightField.originZ(),
                TerrainHeightField.cell(), TerrainHeightField.res(),
                gcfg.terrainMargin, tStrength,
                (float) frameWindX, (float) frameWindZ} : null;
        VulkanCloudRenderer.MeshExtras extras = new VulkanCloudRenderer.MeshExtras(
                curRegionScale, curLayerBandLo, curLayerBandHi,
                StuckClouds.count() > 0 ? StuckClouds.uniformData() : null, StuckClouds.count(),
                frameSatMode ? 1f : 0f,
                frameSatMode ? (float) satDrawOriginX() : 0f, frameSatMode ? (float) satDrawOriginZ() : 0f,
                (float) (DynamicCloudsConfig.get().renderRadiusBlocks() * SAT_OVERSCAN),
                (float) frameWindX, (float) frameWindZ);
        VkChunkData data = VulkanCloudRenderer.meshChunk(vkBands, curLayerData, curLayerCount, terrain, extras);
        CloudChunk ch = new CloudChunk(lod, wcx, wcz);
        ch.evoStamp = evoT;
        // A null result becomes empty chunk data, so the chunk is still stored and not requested
        // again every frame.
        ch.vk = data != null ? data : new VkChunkData();
        ch.faceCount = ch.vk.faceCount;
        CloudChunk old = chunks.put(key(lod, wcx, wcz), ch);
        if (old != null) old.close();
        return threads;
    }

    /** Dispatch one chunk's vertical bands in wind-relative space and move the result to a
     *  right-sized SSBO. Returns the thread count spent (the frame's cost). */
    private static long generateChunk(int lod, int wcx, int wcz, List<int[]> bands) {
        int scale = LOD_SCALE[lod];
        int cws = CHUNK_VOX * scale; // world units per chunk side
        if (vulkanMode) return generateChunkVulkan(lod, wcx, wcz, bands, scale, cws);
        // The counter must be zero before the dispatches, since the read-back count becomes this
        // chunk's face count.
        counter.uploadInts(new int[]{0}, GL43.GL_DYNAMIC_DRAW); // reset face count
        scratch.bindBase();
        counter.bindBase();
        compute.bind();
        compute.setFloatArray("LayerData", curLayerData);
        compute.setFloat("EvoTime", (float) evoT);
        compute.setFloat("ScenicMode", frameScenic ? 1f : 0f);
        if (frameScenic) {
            compute.setVec2("ScenicAnchor", scenicAnchorCX, scenicAnchorCZ);
            compute.setInt("ScenicPlaceCount", scenicPlaceCount);
            compute.setFloatArray("ScenicBaseW", scenicBaseW);
            compute.setFloatArray("ScenicPlace", scenicPlace);
        }
        compute.setInt("LayerCount", curLayerCount);
        compute.setInt("MaxFaces", SCRATCH_FACES);
        compute.setFloat("RegionScale", curRegionScale);
        compute.setFloatArray("LayerBandLo", curLayerBandLo);
        compute.setFloatArray("LayerBandHi", curLayerBandHi);
        compute.setInt("StuckCount", StuckClouds.count());
        if (StuckClouds.count() > 0) {
            compute.setFloatArray("StuckData", StuckClouds.uniformData());
        }
        compute.setFloat("SatMode", frameSatMode ? 1f : 0f);
        compute.setFloat("RegionHalfBlocks", (float) (DynamicCloudsConfig.get().renderRadiusBlocks() * SAT_OVERSCAN));
        compute.setVec2("SatOrigin", (float) SatelliteTexture.originX(), (float) SatelliteTexture.originZ());
        // The satellite coverage sits on texture unit 4; outside satellite mode the unit is bound
        // to 0.
        compute.setInt("SatCoverageTex", 4);
        GlStateManager._activeTexture(GL13.GL_TEXTURE4);
        GlStateManager._bindTexture(frameSatMode ? SatelliteTexture.texId() : 0);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        compute.setVec2("TerrainWind", (float) frameWindX, (float) frameWindZ);
        DynamicCloudsConfig gcfg = DynamicCloudsConfig.get();
        // Terrain is pushed only on LOD 0 and 1 and only when the heightfield texture exists.
        float tStrength = gcfg.terrainInteraction && TerrainHeightField.texId() >= 0 ? terrainStrengthFor(lod) : 0f;
        compute.setFloat("TerrainStrength", tStrength);
        if (tStrength > 0) {
            compute.setVec2("TerrainOrigin", TerrainHeightField.originX(), TerrainHeightField.originZ());
            compute.setFloat("TerrainCell", TerrainHeightField.cell());
            compute.setFloat("TerrainRes", TerrainHeightField.res());
            compute.setFloat("TerrainMargin", gcfg.terrainMargin);
            compute.setVec2("TerrainWind", (float) frameWindX, (float) frameWindZ);
            compute.setInt("TerrainTex", 3);
            GlStateManager._activeTexture(GL13.GL_TEXTURE3);
            GlStateManager._bindTexture(TerrainHeightField.texId());
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        }
        long threads = 0;
        for (int[] band : bands) {
            // E.g. a LOD 1 chunk (scale 2, 256 units) with band 1174–2070 at scale 4: gsXZ = 128 /
            // 2 = 64, the 896-block height gives 224 cells, and the dispatch is 16 × 56 × 16
            // groups. A band finer than the chunk's LOD is coarsened to the LOD scale.
            int bandScale = Math.max(band[2], scale);
            // Both scales are powers of two, so bandScale / scale divides exactly.
            int gsXZ = Math.max(1, CHUNK_VOX / (bandScale / scale));
            // At least 4 blocks high, so an empty band still gets one row of work groups.
            int bandHeight = Math.max(band[1] - band[0], LOCAL_Y);
            int gridY = Math.min(ceilTo(ceilDiv(bandHeight, bandScale), LOCAL_Y), MAX_GRID_Y);
            compute.setFloat("Scale", bandScale);
            compute.setIVec3("GridSize", gsXZ, gridY, gsXZ);
            compute.setVec3("GridOrigin", (float) wcx * cws, band[0], (float) wcz * cws);
            compute.dispatch(ceilDiv(gsXZ, LOCAL_X), ceilDiv(gridY, LOCAL_Y), ceilDiv(gsXZ, LOCAL_Z));
            threads += (long) gsXZ * gsXZ * gridY;
        }
        // Unbinds the terrain texture so unit 3 does not keep it after meshing.
        if (tStrength > 0) {
            GlStateManager._activeTexture(GL13.GL_TEXTURE3);
            GlStateManager._bindTexture(0);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        }
        GL43.glUseProgram(0);
        // The count is clamped to the scratch size before it sizes the copy.
        int count = Math.min(counter.readFirstUInt(), SCRATCH_FACES); // blocking readback (sync)
        CloudChunk ch = new CloudChunk(lod, wcx, wcz);
        ch.evoStamp = evoT;
        // A chunk with no faces keeps no buffer but is still stored, so it is not regenerated next
        // frame.
        if (count > 0) {
            // Copy exact-size out of scratch
            ch.buffer = new Ssbo(0);
            ch.buffer.allocate((long) count * BYTES_PER_FACE, GL43.GL_DYNAMIC_DRAW);
            GL43.glBindBuffer(GL43.GL_COPY_READ_BUFFER, scratch.id());
            GL43.glBindBuffer(GL43.GL_COPY_WRITE_BUFFER, ch.buffer.id());
            GL43.glCopyBufferSubData(GL43.GL_COPY_READ_BUFFER, GL43.GL_COPY_WRITE_BUFFER, 0, 0, (long) count * BYTES_PER_FACE);
            GL43.glBindBuffer(GL43.GL_COPY_READ_BUFFER, 0);
            GL43.glBindBuffer(GL43.GL_COPY_WRITE_BUFFER, 0);
            ch.faceCount = count;
        }
        // Replacing a stale chunk closes the old one's buffer.
        CloudChunk old = chunks.put(key(lod, wcx, wcz), ch);
        if (old != null) old.close();
        return threads;
    }

    /** Packs one layer's 12 noise parameters into slot i of curLayerData, plus its colour,
     *  opacity, edge and deck values. */
    private static void writeLayer(int i, DynamicCloudsConfig.ShapeParams p, float coverage) {
        int o = i * LAYER_FLOATS;
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        // The altitude offset applies only outside realistic mode; the base is clamped to
        // 0..20000.
        float off = cfg.realisticMode ? 0f : cfg.cloudAltitudeOffset;
        curLayerData[o] = clampf(p.base + off, 0f, 20000f);
        curLayerData[o + 1] = p.footprint;
        curLayerData[o + 2] = coverage;
        curLayerData[o + 3] = p.thickness;
        curLayerData[o + 4] = p.plumpness;
        curLayerData[o + 5] = p.detail;
        curLayerData[o + 6] = p.baseRagged;
        curLayerData[o + 7] = p.stretch;
        curLayerData[o + 8] = p.gradient;
        // A non-positive brightness falls back to 1.
        curLayerData[o + 9] = p.brightness <= 0f ? 1f : p.brightness;
        curLayerData[o + 10] = p.morphology;
        // Jaggedness is clamped to 0..0.5.
        curLayerData[o + 11] = clampf(p.jagged, 0f, 0.5f);
        curLayerBaseColor[i * 3] = p.red / 255f;
        curLayerBaseColor[i * 3 + 1] = p.green / 255f;
        curLayerBaseColor[i * 3 + 2] = p.blue / 255f;
        curLayerOpacity[i] = clampf(p.opacity / 255f, 0f, 1f);
        curLayerEdge[i] = clampf(p.edgeOpacity, 0f, 1f);
        // Edge fade extent as a fraction of layer thickness, at least 2 blocks
        curLayerFade[i] = Math.max(2f, p.thickness * clampf(p.edgeFadeDepth, 0.01f, 1f));
        layerDeck[i] = curLayerData[o] + curLayerData[o + 3] * 0.5f;
    }

    /** Snapshot of everything that shapes the generated field; compared each frame to decide
     *  whether the cached chunks are stale. */
    private static float[] layerSnapshot(int n) {
        float[] s = new float[n * LAYER_FLOATS + 1 + 12 + 9];
        s[0] = n;
        System.arraycopy(curLayerData, 0, s, 1, n * LAYER_FLOATS);
        int o = 1 + n * LAYER_FLOATS;
        System.arraycopy(curLayerBandLo, 0, s, o, 6);
        System.arraycopy(curLayerBandHi, 0, s, o + 6, 6);
        s[o + 12] = curRegionScale;
        s[o + 13] = cirrusBandLo;
        s[o + 14] = cirrusBandHi;
        // Satellite: a new field version invalidates the chunks
        s[o + 15] = frameSatMode ? 1f : 0f;
        s[o + 16] = frameSatMode
                ? (vulkanMode ? VulkanCloudRenderer.satVersion() : SatelliteTexture.version()) % 1_000_000L : 0f;
        // Scenic: a re-anchor or a new scene invalidates the chunks
        s[o + 17] = frameScenic ? 1f : 0f;
        s[o + 18] = frameScenic ? (float) scenicAnchorX : 0f;
        s[o + 19] = frameScenic ? (float) scenicAnchorZ : 0f;
        s[o + 20] = frameScenic ? scenicSceneId : 0f;
        return s;
    }

    private static void clearChunks() {
        for (CloudChunk ch : chunks.values()) ch.close();
        chunks.clear();
    }

    /** Starts a crossfade: every live chunk moves to the outgoing set, which fades out while
     *  the new field grows in. */
    private static void beginTransition() {
        freeOutgoing();
        lodRebuild = false;
        outgoing.putAll(chunks);
        chunks.clear();
        transitionStartNanos = System.nanoTime();
    }

    private static void freeOutgoing() {
        for (CloudChunk ch : outgoing.values()) ch.close();
        outgoing.clear();
    }

    /** Crossfade progress 0->1 (smoothstep) over the configured transition time, at least 0.1 s. */
    private static float transitionGrow() {
        if (outgoing.isEmpty()) return 1f;
        float secs = Math.max(0.1f, DynamicCloudsConfig.get().transitionSeconds);
        float t = (float) ((System.nanoTime() - transitionStartNanos) / 1e9 / secs);
        if (t >= 1f) return 1f;
        return t * t * (3f - 2f * t);
    }

    /**
     * 1024 texels over 6144 blocks gives 6 blocks per texel, the texel size used by both coverage
     * builders.
     */
    private static final int COVERAGE_SIZE = 1024;
    private static final float COVERAGE_SPAN = 6144f; // world units covered by the coverage map
    /**
     * Only the first four layers enter the map, one RGBA8 channel each, as the debug dump reads
     * them.
     */
    private static final int COVERAGE_MAX_LAYERS = 4;
    private static int coverageTex = -1;
    private static ComputeShader coverageCompute;
    private static float coverageOriginX, coverageOriginZ;
    private static float[] coverageParams; // lastParams at the last build; identity check

    /**
     * Allocates the map without data and restores the previous 2D binding on unit 0.
     */
    private static void createCoverageTexture() {
        coverageTex = GL43.glGenTextures();
        GlStateManager._activeTexture(GL43.GL_TEXTURE0);
        int prev = GL43.glGetInteger(GL43.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(coverageTex);
        GL43.glTexImage2D(GL43.GL_TEXTURE_2D, 0, GL43.GL_RGBA8, COVERAGE_SIZE, COVERAGE_SIZE,
                0, GL43.GL_RGBA, GL43.GL_UNSIGNED_BYTE, 0L);
        GL43.glTexParameteri(GL43.GL_TEXTURE_2D, GL43.GL_TEXTURE_MIN_FILTER, GL43.GL_LINEAR);
        GL43.glTexParameteri(GL43.GL_TEXTURE_2D, GL43.GL_TEXTURE_MAG_FILTER, GL43.GL_LINEAR);
        GL43.glTexParameteri(GL43.GL_TEXTURE_2D, GL43.GL_TEXTURE_WRAP_S, GL43.GL_CLAMP_TO_EDGE);
        GL43.glTexParameteri(GL43.GL_TEXTURE_2D, GL43.GL_TEXTURE_WRAP_T, GL43.GL_CLAMP_TO_EDGE);
        GlStateManager._bindTexture(prev);
    }

    /** Cloud shadows are off in satellite mode and during rain, storm and orcan stages. */
    private static boolean shadowsActive() {
        if (!DynamicCloudsConfig.get().cloudShadows) return false;
        if (frameSatMode) return false;
        return switch (WeatherController.current()) {
            case ORCAN, STORM, RAIN -> false;
            default -> true;
        };
    }

    /** Regenerates the shadow coverage map when the camera drifts far enough from its origin
     *  or the layer parameters changed. */
    private static void ensureCoverageMap(Vec3 cameraPos, double[] wind) {
        if (!shadowsActive() || coverageCompute == null || coverageTex < 0) return;
        float texel = 6f;
        double ccx = cameraPos.x() - wind[0];
        double ccz = cameraPos.z() - wind[1];
        float wantOx = (float) (Math.floor((ccx - COVERAGE_SPAN * 0.5) / texel) * texel);
        float wantOz = (float) (Math.floor((ccz - COVERAGE_SPAN * 0.5) / texel) * texel);
        boolean drifted = Math.abs(wantOx - coverageOriginX) > COVERAGE_SPAN * 0.125f
                || Math.abs(wantOz - coverageOriginZ) > COVERAGE_SPAN * 0.125f;
        // Reference comparison: every reset stores a new lastParams array, so a changed identity
        // means the layers changed.
        boolean paramsChanged = coverageParams != lastParams;
        if (coverageParams != null && !drifted && !paramsChanged) return;
        coverageOriginX = wantOx;
        coverageOriginZ = wantOz;
        coverageParams = lastParams;
        coverageCompute.bind();
        coverageCompute.setVec2("Origin", coverageOriginX, coverageOriginZ);
        coverageCompute.setFloat("TexelSize", texel);
        coverageCompute.setFloatArray("LayerData", curLayerData);
        coverageCompute.setFloat("EvoTime", (float) evoT);
        coverageCompute.setFloat("ScenicMode", frameScenic ? 1f : 0f);
        if (frameScenic) {
            coverageCompute.setVec2("ScenicAnchor", scenicAnchorCX, scenicAnchorCZ);
            coverageCompute.setInt("ScenicPlaceCount", scenicPlaceCount);
            coverageCompute.setFloatArray("ScenicBaseW", scenicBaseW);
            coverageCompute.setFloatArray("ScenicPlace", scenicPlace);
        }
        coverageCompute.setInt("LayerCount", Math.min(curLayerCount, COVERAGE_MAX_LAYERS));
        coverageCompute.setFloat("RegionScale", curRegionScale);
        coverageCompute.setFloatArray("LayerBandLo", curLayerBandLo);
        coverageCompute.setFloatArray("LayerBandHi", curLayerBandHi);
        coverageCompute.setVec2("WindOffset", (float) wind[0], (float) wind[1]);
        coverageCompute.setInt("StuckCount", StuckClouds.count());
        if (StuckClouds.count() > 0) {
            coverageCompute.setFloatArray("StuckData", StuckClouds.uniformData());
        }
        // Written through image unit 0 in 8×8 texel groups, 128 × 128 groups; the barrier makes
        // the writes visible to later texture sampling.
        GL43.glBindImageTexture(0, coverageTex, 0, false, 0,
                GL43.GL_WRITE_ONLY, GL43.GL_RGBA8);
        GL43.glDispatchCompute(COVERAGE_SIZE / 8, COVERAGE_SIZE / 8, 1);
        GL43.glMemoryBarrier(GL43.GL_TEXTURE_FETCH_BARRIER_BIT);
        GL43.glBindImageTexture(0, 0, 0, false, 0, GL43.GL_WRITE_ONLY, GL43.GL_RGBA8);
        GL43.glUseProgram(0);

        // Debug: DYCLOUDS_DEBUG_COVERAGE dumps the coverage map to a PNG
        if (System.getenv("DYCLOUDS_DEBUG_COVERAGE") != null) {
            dumpCoverageDebug();
        }
    }

    /**
     * Waits for the GPU, reads the map with neutral pack settings, restores the previous pack
     * state and binding, and writes a PNG marked with a cross at the camera texel.
     */
    private static void dumpCoverageDebug() {
        DynamicClouds.LOGGER.info("[Dynamic Clouds] coverage regen: layers={} regionScale={} bandLo={} bandHi={} origin=({},{})",
                curLayerCount, curRegionScale, Arrays.toString(curLayerBandLo),
                Arrays.toString(curLayerBandHi), coverageOriginX, coverageOriginZ);
        try {
            GL11.glFinish();
            ByteBuffer buf = BufferUtils.createByteBuffer(COVERAGE_SIZE * COVERAGE_SIZE * 4);
            int prev = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            int prevRow = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH),
                    prevAlign = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT),
                    prevSkipR = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS),
                    prevSkipP = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, coverageTex);
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, prev);
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, prevRow);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, prevAlign);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, prevSkipR);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, prevSkipP);

            BufferedImage img = new BufferedImage(
                    COVERAGE_SIZE, COVERAGE_SIZE, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < COVERAGE_SIZE; y++) {
                for (int x = 0; x < COVERAGE_SIZE; x++) {
                    int i = (y * COVERAGE_SIZE + x) * 4;
                    int r = buf.get(i) & 0xFF, g = buf.get(i + 1) & 0xFF, b = buf.get(i + 2) & 0xFF;
                    img.setRGB(x, y, (r << 16) | (g << 8) | b);
                }
            }

            // Log texture vs CPU values at the camera and mark the camera texel in the image
            Vec3 cam = frameCameraPos;
            if (cam != null) {
                float texel = 6f;
                float cloudX = (float) (cam.x() - frameWindX);
                float cloudZ = (float) (cam.z() - frameWindZ);
                int tx = (int) ((cloudX - coverageOriginX) / texel);
                int tz = (int) ((cloudZ - coverageOriginZ) / texel);
                StringBuilder rows = new StringBuilder();
                for (int l = 0; l < Math.min(curLayerCount, COVERAGE_MAX_LAYERS); l++) {
                    // Reads channel l of the camera texel, or -1 when the camera is outside the
                    // map.
                    int texV = (tx >= 0 && tz >= 0 && tx < COVERAGE_SIZE && tz < COVERAGE_SIZE)
                            ? (buf.get((tz * COVERAGE_SIZE + tx) * 4 + l) & 0xFF) : -1;
                    float cpu = CloudNoise.layerFieldC(curLayerData, l * LAYER_FLOATS, cloudX, cloudZ);
                    rows.append(String.format(" L%d[base=%.0f tex=%d cpuC=%.2f]", l, curLayerData[l * LAYER_FLOATS], texV, cpu));
                }
                DynamicClouds.LOGGER.info(
                        "[Dynamic Clouds] shadow truth @cam world=({},{}) cloud=({},{}) wind=({},{}) P={} ->{}",
                        String.format("%.0f", cam.x()), String.format("%.0f", cam.z()),
                        String.format("%.0f", cloudX), String.format("%.0f", cloudZ),
                        String.format("%.0f", frameWindX), String.format("%.0f", frameWindZ),
                        String.format("%.3f", CloudNoise.weatherPotential(cloudX, cloudZ)), rows);
                // The cross is drawn only when it fits 3 texels inside every edge.
                if (tx >= 3 && tz >= 3 && tx < COVERAGE_SIZE - 3 && tz < COVERAGE_SIZE - 3) {
                    for (int d = -3; d <= 3; d++) {
                        img.setRGB(tx + d, tz, 0xFFFFFF);
                        img.setRGB(tx, tz + d, 0xFFFFFF);
                    }
                }
            }

            File out = new File("dyclouds_coverage_debug.png");
            ImageIO.write(img, "png", out);
            DynamicClouds.LOGGER.info("[Dynamic Clouds] coverage dumped to {}", out.getAbsolutePath());
        } catch (Exception e) {
            DynamicClouds.LOGGER.warn("[Dynamic Clouds] coverage dump failed", e);
        }
    }

    /** Vulkan counterpart of ensureCoverageMap: same regeneration gates, dispatched through
     *  VulkanCloudRenderer. */
    private static void ensureCoverageVulkan(Vec3 cameraPos, double[] wind) {
        if (!shadowsActive()) return;
        float texel = 6f;
        double ccx = cameraPos.x() - wind[0];
        double ccz = cameraPos.z() - wind[1];
        float wantOx = (float) (Math.floor((ccx - COVERAGE_SPAN * 0.5) / texel) * texel);
        float wantOz = (float) (Math.floor((ccz - COVERAGE_SPAN * 0.5) / texel) * texel);
        boolean drifted = Math.abs(wantOx - coverageOriginX) > COVERAGE_SPAN * 0.125f
                || Math.abs(wantOz - coverageOriginZ) > COVERAGE_SPAN * 0.125f;
        boolean paramsChanged = coverageParams != lastParams;
        if (coverageParams != null && !drifted && !paramsChanged) return;
        coverageOriginX = wantOx;
        coverageOriginZ = wantOz;
        coverageParams = lastParams;
        VulkanCloudRenderer.regenerateCoverage(coverageOriginX, coverageOriginZ, texel,
                curLayerData, Math.min(curLayerCount, COVERAGE_MAX_LAYERS), curRegionScale,
                curLayerBandLo, curLayerBandHi, (float) frameWindX, (float) frameWindZ,
                StuckClouds.count() > 0 ? StuckClouds.uniformData() : null, StuckClouds.count());
    }

    /** The shadow-apply pass on Vulkan, with the same inputs as applyCloudShadows. */
    private static void applyCloudShadowsVulkan(ClientLevel world, float tickDelta) {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        if (!shadowsActive() || frameProjection == null || frameView == null) return;
        Vec3 camPos = frameCameraPos;
        if (camPos == null) return;
        // Without a world the time defaults to 6000; the sun height is the sine of the day
        // fraction.
        long time = world != null ? world.getOverworldClockTime() : 6000L;
        float sunH = (float) Math.sin((time % 24000L) / 24000f * 2.0 * Math.PI);
        // E.g. sun height 0.03 gives 0, 0.15 gives full strength.
        float dayFade = clampf((sunH - 0.03f) / 0.12f, 0f, 1f);
        float grow = transitionGrow();
        // During a crossfade shadows stay off until progress 0.35 and reach full at 0.9.
        float transFade = outgoing.isEmpty() ? 1f : clampf((grow - 0.35f) / 0.55f, 0f, 1f);
        float strength = cfg.cloudShadowStrength * dayFade * transFade;
        int debug = cfg.cloudShadowDebug;
        // Nearly zero strength skips the pass unless a debug view is selected.
        if (strength <= 0.005f && debug == 0) return;

        Vector3f sun = sunDirection(world, tickDelta);
        Matrix4f invVP = new Matrix4f(frameProjection).mul(frameView).invert();
        int layerCount = Math.min(curLayerCount, COVERAGE_MAX_LAYERS);
        float[] baseY = new float[COVERAGE_MAX_LAYERS];
        float[] midY = new float[COVERAGE_MAX_LAYERS];
        float lowestBase = Float.MAX_VALUE;
        // The lowest base covers every layer, not only the four in the map; it stays
        // Float.MAX_VALUE with no layers.
        for (int i = 0; i < curLayerCount; i++) lowestBase = Math.min(lowestBase, curLayerData[i * LAYER_FLOATS]);
        for (int i = 0; i < layerCount; i++) {
            int o = i * LAYER_FLOATS;
            baseY[i] = curLayerData[o] > 4500f ? -1e9f : curLayerData[o];
            // Thickness is capped at 800 when placing a layer's middle.
            midY[i] = curLayerData[o] + Math.min(curLayerData[o + 3], 800f) * 0.5f;
        }
        VulkanCloudRenderer.drawShadows(invVP, (float) camPos.x(), (float) camPos.y(), (float) camPos.z(), sun,
                (float) frameWindX, (float) frameWindZ, coverageOriginX, coverageOriginZ, COVERAGE_SPAN, strength,
                2918.4f, baseY, midY, lowestBase, layerCount, debug);
    }

    /** Unwraps wrapper textures through getRealTexture until a GlTexture is found. */
    private static GlTexture asGlTexture(GpuTexture t) {
        // At most four unwrapping steps; a texture without getRealTexture, or a failing call,
        // gives null.
        for (int i = 0; t != null && i < 4; i++) {
            if (t instanceof GlTexture gl) return gl;
            try {
                t = (GpuTexture) t.getClass().getMethod("getRealTexture").invoke(t);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return t instanceof GlTexture gl ? gl : null;
    }

    /** 1 when the device uses a [0,1] clip-space depth range, else 0. */
    private static float depthZeroToOne() {
        // Any failure of the device query counts as a [0,1] depth range.
        try {
            GpuDevice d = RenderSystem.tryGetDevice();
            return d != null && d.getDeviceInfo().isZZeroToOne() ? 1f : 0f;
        } catch (Throwable t) {
            return 1f;
        }
    }

    /** The shadow-apply pass: darkens the scene by the coverage map along the sun direction. */
    private static void applyCloudShadows(ClientLevel world, float tickDelta) {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        if (!shadowsActive() || shadowApplyShader == null || coverageTex < 0
                || frameProjection == null || frameView == null) return;
        // The pass reconstructs positions from the main depth buffer, so it skips when that
        // texture is not a GL texture.
        GpuTexture depthGpu = Minecraft.getInstance().gameRenderer.mainRenderTarget().getDepthTexture();
        GlTexture glDepth = asGlTexture(depthGpu);
        if (glDepth == null) return;
        Vec3 camPos = frameCameraPos;
        if (camPos == null) return;
        long time = world != null ? world.getOverworldClockTime() : 6000L;
        float sunH = (float) Math.sin((time % 24000L) / 24000f * 2.0 * Math.PI);
        float dayFade = clampf((sunH - 0.03f) / 0.12f, 0f, 1f); // shadows fade out at sunset/sunrise
        float grow = transitionGrow(); // during transitions, fade the shadows with the clouds
        float transFade = outgoing.isEmpty() ? 1f : clampf((grow - 0.35f) / 0.55f, 0f, 1f);
        float strength = cfg.cloudShadowStrength * dayFade * transFade;
        int debug = cfg.cloudShadowDebug;
        if (strength <= 0.005f && debug == 0) return;

        Vector3f sun = sunDirection(world, tickDelta);
        Matrix4f invVP = new Matrix4f(frameProjection).mul(frameView).invert();
        int layerCount = Math.min(curLayerCount, COVERAGE_MAX_LAYERS);
        float[] baseY = new float[COVERAGE_MAX_LAYERS];
        float[] midY = new float[COVERAGE_MAX_LAYERS];
        float lowestBase = Float.MAX_VALUE;
        for (int i = 0; i < curLayerCount; i++) lowestBase = Math.min(lowestBase, curLayerData[i * LAYER_FLOATS]);
        for (int i = 0; i < layerCount; i++) {
            int o = i * LAYER_FLOATS;
            // Layers based above 4500 cast no shadow
            baseY[i] = curLayerData[o] > 4500f ? -1e9f : curLayerData[o];
            midY[i] = curLayerData[o] + Math.min(curLayerData[o + 3], 800f) * 0.5f;
        }

        // Blend DST_COLOR / ZERO multiplies the scene colour by the shader output and keeps
        // destination alpha; a debug view draws opaque instead.
        if (debug > 0) GlStateManager._disableBlend(0);
        else {
            GlStateManager._enableBlend(0);
            GlStateManager._blendFuncSeparate(GL11.GL_DST_COLOR, GL11.GL_ZERO, GL11.GL_ZERO, GL11.GL_ONE);
        }
        // Depth test and writes are off for the single 3-vertex pass.
        GlStateManager._depthMask(false);
        GlStateManager._disableDepthTest();

        shadowApplyShader.bind();
        // Depth on texture unit 4, coverage map on unit 5.
        shadowApplyShader.setInt("DepthSampler", 4);
        shadowApplyShader.setFloat("DepthZeroToOne", depthZeroToOne());
        shadowApplyShader.setInt("CoverageMap", 5);
        shadowApplyShader.setMat4("InvViewProj", invVP);
        shadowApplyShader.setVec3("CameraPos", (float) camPos.x(), (float) camPos.y(), (float) camPos.z());
        shadowApplyShader.setVec2("WindOffset", (float) frameWindX, (float) frameWindZ);
        shadowApplyShader.setVec2("CoverageOrigin", coverageOriginX, coverageOriginZ);
        shadowApplyShader.setFloat("CoverageSpan", COVERAGE_SPAN);
        shadowApplyShader.setVec3("SunDir", sun.x(), sun.y(), sun.z());
        shadowApplyShader.setFloat("ShadowStrength", strength);
        shadowApplyShader.setFloat("FadeEnd", 2918.4f);
        shadowApplyShader.setInt("LayerCount", layerCount);
        shadowApplyShader.setFloatArray("LayerBaseY", baseY);
        shadowApplyShader.setFloatArray("LayerMidY", midY);
        shadowApplyShader.setFloat("LowestBase", lowestBase);
        shadowApplyShader.setInt("Debug", debug);

        GlStateManager._activeTexture(GL13.GL_TEXTURE4);
        GlStateManager._bindTexture(glDepth.glId());
        GlStateManager._activeTexture(GL13.GL_TEXTURE5);
        GlStateManager._bindTexture(coverageTex);
        GL43.glBindVertexArray(fogVao);
        GL43.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        GL43.glBindVertexArray(0);
        GlShader.unbind();
        // The active unit is still 5 here, so this unbinds the coverage map, then the depth
        // texture on unit 4.
        GlStateManager._bindTexture(0);
        GlStateManager._activeTexture(GL13.GL_TEXTURE4);
        GlStateManager._bindTexture(0);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);

        // Restores blend, depth test and depth writes for the cloud draw that follows.
        GlStateManager._disableBlend(0);
        GlStateManager._enableDepthTest();
        GlStateManager._depthMask(true);
    }

    /** Under-deck fog: fogs the scene below the weather deck during rain, storm and orcan,
     *  with density and darkness by stage. */
    private static void applyUnderDeckFog(ClientLevel world, float tickDelta) {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        if (!cfg.weatherEnabled || !cfg.weatherFog || underDeckFogShader == null) return;
        if (frameProjection == null || frameView == null) return;
        float density;
        float dark;
        switch (WeatherController.current()) {
            // Denser and darker fog with each stronger stage; other stages return without drawing.
            case ORCAN -> { density = 0.026f; dark = 0.42f; }
            case STORM -> { density = 0.016f; dark = 0.52f; }
            case RAIN -> { density = 0.011f; dark = 0.62f; }
            default -> { return; }
        }
        // Configured density scales the stage value; 0 or less turns the pass off.
        density *= Math.max(0f, cfg.weatherFogDensity);
        if (density <= 0f) return;
        Camera cam = Minecraft.getInstance().gameRenderer.mainCamera();
        if (cam == null) return;
        // Below the deck the fog starts at the camera, above it at three quarters of the render distance
        float deckBottomRel = (float) (WeatherController.deckBottomY() - cam.blockPosition().getY());
        // The render-distance start is chunks × 16 × 0.75, e.g. 12 chunks give 144 blocks.
        float fogStart = deckBottomRel < 0f ? 0f
                : Minecraft.getInstance().options.getEffectiveRenderDistance() * 16f * 0.75f;
        // Daylight factor at least 0.12, then darkened by the stage.
        float day = Math.max(0.12f, sunDirection(world, tickDelta).y * 1.3f + 0.22f);
        float r = 0.55f * day * dark, g = 0.57f * day * dark, b = 0.62f * day * dark;

        GpuTexture depthGpu = Minecraft.getInstance().gameRenderer.mainRenderTarget().getDepthTexture();
        GlTexture glDepth = asGlTexture(depthGpu);
        if (glDepth == null) return;

        Matrix4f invVP = new Matrix4f(frameProjection).mul(frameView).invert();
        GlStateManager._enableBlend(0);
        // Standard alpha blend over the scene, with depth off.
        GlStateManager._blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GlStateManager._depthMask(false);
        GlStateManager._disableDepthTest();
        underDeckFogShader.bind();
        underDeckFogShader.setInt("DepthSampler", 4);
        underDeckFogShader.setFloat("DepthZeroToOne", depthZeroToOne());
        underDeckFogShader.setMat4("InvViewProj", invVP);
        underDeckFogShader.setFloat("DeckBottomRel", deckBottomRel);
        underDeckFogShader.setFloat("FogStartDist", fogStart);
        underDeckFogShader.setVec3("FogColor", r, g, b);
        underDeckFogShader.setFloat("FogDensity", density);
        underDeckFogShader.setFloat("MaxFog", 0.92f);
        GlStateManager._activeTexture(GL13.GL_TEXTURE4);
        GlStateManager._bindTexture(glDepth.glId());
        GL43.glBindVertexArray(fogVao);
        GL43.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        GL43.glBindVertexArray(0);
        GlShader.unbind();
        GlStateManager._bindTexture(0);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);

        GlStateManager._disableBlend(0);
        GlStateManager._enableDepthTest();
        GlStateManager._depthMask(true);
    }

    /**
     * Vulkan mode hands culled chunks and all uniforms to VulkanCloudRenderer; OpenGL draws
     * shadows, an optional thickness pre-pass, both fields, the cirrus sheet and the overlays
     * inside one render-target bracket.
     */
    private static void drawChunks(Matrix4f mvCloud, Matrix4f proj, ClientLevel world, float tickDelta) {
        Vector3f sun = sunDirection(world, tickDelta);
        FrustumIntersection frustum = new FrustumIntersection(new Matrix4f(proj).mul(mvCloud));
        float grow = transitionGrow();
        if (vulkanMode) {
            computeCloudColors(world, tickDelta);
            applyCloudShadowsVulkan(world, tickDelta);
            // Coarsest LOD first
            List<CloudChunk> ordered = new ArrayList<>(chunks.values());
            // Coarsest LOD first, as in drawField.
            ordered.sort(Comparator.comparingInt((CloudChunk c) -> c.lod).reversed());
            List<CloudChunk> visible = new ArrayList<>();
            for (CloudChunk ch : ordered) {
                if (ch.vk == null || !ch.vk.hasGeometry()) continue;
                int cws = CHUNK_VOX * LOD_SCALE[ch.lod];
                float minX = (float) ch.cx * cws;
                float minZ = (float) ch.cz * cws;
                // Chunks are culled against the shared Y range of the whole field, not their own
                // content.
                if (!frustum.testAab(minX, cullYMin, minZ, minX + cws, cullYMax, minZ + cws)) continue;
                visible.add(ch);
            }
            if (System.nanoTime() - vkDrawDiagNanos > 5_000_000_000L) {
                vkDrawDiagNanos = System.nanoTime();
                DynamicClouds.LOGGER.info("[Dynamic Clouds] vk draw: visible={} compat={} cirrus={}",
                        visible.size(), DynamicCloudsConfig.get().vulkanCompatDraw, cirrusActive);
            }
            DynamicCloudsConfig vcfg = DynamicCloudsConfig.get();
            boolean terrainOn = vcfg.terrainInteraction && VulkanCloudRenderer.terrainReady();
            float[] strengthByLod = new float[LOD_SCALE.length];
            if (terrainOn) {
                // Terrain strength per LOD, 0 beyond LOD 1.
                for (int i = 0; i < strengthByLod.length; i++) strengthByLod[i] = terrainStrengthFor(i);
            }
            float[] terrainDraw = terrainOn ? new float[]{
                    TerrainHeightField.originX(), TerrainHeightField.originZ(),
                    TerrainHeightField.cell(), TerrainHeightField.res(),
                    vcfg.terrainMargin, Math.max(1f, vcfg.terrainMaxPush)} : null;
            VulkanCloudRenderer.CirrusParams cirrus = cirrusActive
                    ? new VulkanCloudRenderer.CirrusParams((float) frameCloudCamX, (float) frameCloudCamZ,
                    (float) frameOurDist, cirrusBase, cirrusFootprint, cirrusCoverage, cirrusStretch,
                    cirrusSeed + (float) evoT, cirrusBright, cirrusOpacity, cirrusSun.clone(),
                    cirrusAmbient.clone()) : null;
            VulkanCloudRenderer.drawChunks(proj, mvCloud, sun, layerSun, layerAmbient, layerOpacity, layerEdge,
                    layerDeck, curLayerCount, grow, visible, strengthByLod, (float) frameWindX,
                    (float) frameWindZ, terrainDraw, cirrus);
            if (fogAlpha > 0.001f) {
                VulkanCloudRenderer.drawOverlay(fogR, fogG, fogB, fogAlpha, false);
            }
            float vkFlash = LightningController.flash();
            if (vkFlash > 0.01f && DynamicCloudsConfig.get().lightningFlashes && !WeatherController.cameraAboveClouds()
                    && !cameraUnderground(world)) {
                float k = vkFlash * 0.7f;
                VulkanCloudRenderer.drawOverlay(k, k, k, 1f, true);
            }
            // As on the OpenGL path, the outgoing field is freed once the crossfade is complete.
            if (!lodRebuild && grow >= 1f) freeOutgoing();
            return;
        }
        // Chunks drawn, faces drawn and chunks culled, filled by drawField for the periodic log.
        int[] stats = {0, 0, 0}; // chunks drawn, faces drawn, chunks culled
        VanillaRenderTarget target = new VanillaRenderTarget(Minecraft.getInstance());
        // begin and end bracket the whole OpenGL draw; end runs in the finally block even if a
        // pass throws.
        target.begin();
        try {
            // Shadows are applied before the clouds are drawn, so they darken only what is already
            // on screen.
            if (!shadersActive) applyCloudShadows(world, tickDelta);
            // With a shader pack the clouds draw without blending.
            if (shadersActive) {
                GlStateManager._disableBlend(0);
            } else {
                GlStateManager._enableBlend(0);
                GlStateManager._blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            }
            GlStateManager._enableDepthTest();
            // LEQUAL or GEQUAL to match the projection's depth direction.
            GlStateManager._depthFunc(cloudDepthFunc());
            GlStateManager._depthMask(true);
            // Both sides of each face are drawn; culling is re-enabled in the finally block.
            GlStateManager._disableCull();
            // Colours must be lit before the layer uniforms below read them.
            computeCloudColors(world, tickDelta);
            shader.bind();
            shader.setMat4("ProjMat", proj);
            shader.setVec3("SunDir", sun.x, sun.y, sun.z);
            shader.setInt("LayerCount", curLayerCount);
            shader.setFloatArray("LayerDeck", layerDeck);
            shader.setFloatArray("LayerSun", layerSun);
            shader.setFloatArray("LayerAmbient", layerAmbient);
            shader.setFloatArray("LayerOpacity", layerOpacity);
            shader.setFloatArray("LayerEdge", layerEdge);
            shader.setFloatArray("LayerFade", layerFade);
            shader.setMat4("ModelViewMat", mvCloud);
            // LOD depth is polled each frame without a shader pack and cleared with one.
            if (!shadersActive) LodDepth.poll();
            else LodDepth.clear();
            if (LodDepth.active()) {
                if (System.getenv("DYCLOUDS_DEBUG_COVERAGE") != null) debugLodDepth();
                shader.setVec2("ScreenSize", Minecraft.getInstance().gameRenderer.mainRenderTarget().width,
                        Minecraft.getInstance().gameRenderer.mainRenderTarget().height);
                shader.setFloat("DepthZeroToOne", depthZeroToOne());
                // Two LOD depth slots; slot 1 is Voxy
                for (int slot = 0; slot < LodDepth.SLOTS; slot++) {
                    String suffix = slot == LodDepth.SLOT_DH ? "" : "2";
                    if (LodDepth.active(slot)) {
                        shader.setInt("LodMode" + suffix, LodDepth.mode(slot));
                        shader.setInt("LodIsVoxy" + suffix, slot == LodDepth.SLOT_VOXY ? 1 : 0);
                        shader.setMat4("LodProj" + suffix, LodDepth.proj(slot));
                        shader.setInt("LodDepthTex" + suffix, 6 + slot);
                        GlStateManager._activeTexture(GL13.GL_TEXTURE6 + slot);
                        GlStateManager._bindTexture(LodDepth.texId(slot));
                    } else {
                        shader.setInt("LodMode" + suffix, 0);
                    }
                }
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            } else {
                shader.setInt("LodMode", 0);
                shader.setInt("LodMode2", 0);
            }
            shader.setVec3("WindOffset", (float) frameWindX, 0f, (float) frameWindZ);
            DynamicCloudsConfig dcfg = DynamicCloudsConfig.get();
            // Stays set through both passes, so drawField sends each chunk its LOD's terrain
            // strength.
            drawTerrain = dcfg.terrainInteraction && TerrainHeightField.texId() >= 0;
            if (drawTerrain) {
                shader.setVec3("TerrainOrigin", TerrainHeightField.originX(), 0f, TerrainHeightField.originZ());
                shader.setFloat("TerrainCell", TerrainHeightField.cell());
                shader.setFloat("TerrainRes", TerrainHeightField.res());
                shader.setFloat("TerrainMargin", dcfg.terrainMargin);
                shader.setFloat("TerrainMaxPush", Math.max(1f, dcfg.terrainMaxPush));
                shader.setInt("StuckCount", StuckClouds.count());
                if (StuckClouds.count() > 0) shader.setFloatArray("StuckData", StuckClouds.uniformData());
                shader.setInt("TerrainTex", 3);
                GlStateManager._activeTexture(GL13.GL_TEXTURE3);
                GlStateManager._bindTexture(TerrainHeightField.texId());
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            }
            // The pre-pass runs only without a shader pack, with its program loaded and a complete
            // target.
            boolean thickOn = !shadersActive && thickShader != null && ensureThickTarget();
            if (thickOn) {
                // Thickness pre-pass: max-blend into the thickness target, sampled by the main pass
                int prevFbo = GL43.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
                GL43.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, thickFbo);
                // Cleared to 0, then MAX blending keeps the largest thickness per pixel across all
                // chunks.
                GL43.glClearColor(0f, 0f, 0f, 0f);
                GL43.glClear(GL11.GL_COLOR_BUFFER_BIT);
                GlStateManager._disableDepthTest();
                GL43.glBlendEquation(GL43.GL_MAX);
                thickShader.bind();
                thickShader.setMat4("ProjMat", proj);
                thickShader.setMat4("ModelViewMat", mvCloud);
                thickShader.setInt("ThicknessPass", 1);
                thickShader.setVec3("WindOffset", (float) frameWindX, 0f, (float) frameWindZ);
                if (drawTerrain) {
                    thickShader.setVec3("TerrainOrigin", TerrainHeightField.originX(), 0f,
                            TerrainHeightField.originZ());
                    thickShader.setFloat("TerrainCell", TerrainHeightField.cell());
                    thickShader.setFloat("TerrainRes", TerrainHeightField.res());
                    thickShader.setFloat("TerrainMargin", dcfg.terrainMargin);
                    thickShader.setFloat("TerrainMaxPush", Math.max(1f, dcfg.terrainMaxPush));
                    thickShader.setInt("StuckCount", StuckClouds.count());
                    if (StuckClouds.count() > 0) thickShader.setFloatArray("StuckData", StuckClouds.uniformData());
                    thickShader.setInt("TerrainTex", 3);
                }
                int[] tstats = {0, 0, 0};
                drawFields(thickShader, grow, frustum, tstats);
                // Restores additive blending for the main pass.
                GL43.glBlendEquation(GL43.GL_FUNC_ADD);
                GL43.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevFbo);
                GlStateManager._enableDepthTest();
                // The main program is bound again because the pre-pass left the thickness program
                // bound; the thickness target sits on unit 8.
                shader.bind();
                shader.setInt("CloudThickTex", 8);
                GlStateManager._activeTexture(GL13.GL_TEXTURE8);
                GlStateManager._bindTexture(thickTex);
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            }
            // Tells the main shader whether the thickness texture is valid this frame.
            shader.setInt("ThickOn", thickOn ? 1 : 0);
            drawFields(shader, grow, frustum, stats);
            if (thickOn) {
                GlStateManager._activeTexture(GL13.GL_TEXTURE8);
                GlStateManager._bindTexture(0);
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            }
            if (drawTerrain) {
                GlStateManager._activeTexture(GL13.GL_TEXTURE3);
                GlStateManager._bindTexture(0);
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);
                drawTerrain = false;
            }
            GlShader.unbind();
            // The cirrus sheet follows the voxel fields and uses the LOD depth textures still
            // bound on units 6 and up; the depth function is set again afterwards.
            if (cirrusActive && highCloudShader != null) {
                drawCirrusPlane(proj, mvCloud);
                GlStateManager._depthFunc(cloudDepthFunc());
            }
            if (LodDepth.active()) {
                for (int slot = 0; slot < LodDepth.SLOTS; slot++) {
                    GlStateManager._activeTexture(GL13.GL_TEXTURE6 + slot);
                    GlStateManager._bindTexture(0);
                }
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            }
            // Under-deck fog goes over the finished clouds, and only without a shader pack.
            if (!shadersActive) applyUnderDeckFog(world, tickDelta);
            // View fog overlay
            if (fogShader != null && fogAlpha > 0.01f) {
                GlStateManager._enableBlend(0);
                GlStateManager._blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
                GlStateManager._depthMask(false);
                GlStateManager._disableDepthTest();
                fogShader.bind();
                fogShader.setVec4("FogColor", fogR, fogG, fogB, fogAlpha);
                GL43.glBindVertexArray(fogVao);
                GL43.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
                GL43.glBindVertexArray(0);
                GlShader.unbind();
                GlStateManager._disableBlend(0);
                GlStateManager._enableDepthTest();
                GlStateManager._depthMask(true);
            }
            // Lightning flash: additive full-screen overlay
            float flash = LightningController.flash();
            if (fogShader != null && flash > 0.01f && DynamicCloudsConfig.get().lightningFlashes
                    && !WeatherController.cameraAboveClouds() && !cameraUnderground(world)) {
                GlStateManager._enableBlend(0);
                GlStateManager._blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE);
                GlStateManager._depthMask(false);
                GlStateManager._disableDepthTest();
                fogShader.bind();
                float k = flash * 0.7f;
                fogShader.setVec4("FogColor", k, k, k, 1f);
                GL43.glBindVertexArray(fogVao);
                GL43.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
                GL43.glBindVertexArray(0);
                GlShader.unbind();
                GlStateManager._disableBlend(0);
                GlStateManager._enableDepthTest();
                GlStateManager._depthMask(true);
            }
        } finally {
            // Always restores culling and blending and closes the render-target bracket.
            GlStateManager._enableCull();
            GlStateManager._disableBlend(0);
            target.end();
        }
        // Frees the outgoing field once the crossfade is complete and no band rebuild is waiting.
        if (!lodRebuild && grow >= 1f) freeOutgoing();
        // Logs chunk and face counts once every 200 draws.
        if (logThrottle++ % 200 == 0) {
            DynamicClouds.LOGGER.info("[Dynamic Clouds] {} chunks / {} faces drawn ({} culled) | reach={}{}",
                    stats[0], stats[1], stats[2], (int) frameOurDist, frameDynActive ? " (dynamic)" : "");
        }
    }

    /** (Re)creates the R32F thickness target at the main render target's size. */
    private static boolean ensureThickTarget() {
        // Returns false for a zero-sized target; a matching size reuses the existing framebuffer.
        RenderTarget rt = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        int w = rt.width, h = rt.height;
        if (w <= 0 || h <= 0) return false;
        if (thickFbo >= 0 && w == thickW && h == thickH) return true;
        if (thickTex >= 0) GL43.glDeleteTextures(thickTex);
        if (thickFbo >= 0) GL43.glDeleteFramebuffers(thickFbo);
        int prevTex = GL43.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        thickTex = GL43.glGenTextures();
        GL43.glBindTexture(GL11.GL_TEXTURE_2D, thickTex);
        GL43.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL43.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL43.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL43.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        // Single-channel float texture without initial data, nearest filtering and edge clamping.
        GL43.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, w, h, 0, GL11.GL_RED, GL11.GL_FLOAT, (ByteBuffer) null);
        GL43.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL43.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL43.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL43.GL_CLAMP_TO_EDGE);
        GL43.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL43.GL_CLAMP_TO_EDGE);
        GL43.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
        int prevFbo = GL43.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        thickFbo = GL43.glGenFramebuffers();
        GL43.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, thickFbo);
        GL43.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, thickTex, 0);
        int status = GL43.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER);
        GL43.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevFbo);
        // An incomplete framebuffer is deleted and both ids reset to -1, so the pre-pass is
        // skipped and the build is tried again on the next call.
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            DynamicClouds.LOGGER.warn("[Dynamic Clouds] thickness FBO incomplete (0x{}) - edge fade off",
                    Integer.toHexString(status));
            GL43.glDeleteFramebuffers(thickFbo);
            GL43.glDeleteTextures(thickTex);
            thickFbo = -1;
            thickTex = -1;
            return false;
        }
        thickW = w;
        thickH = h;
        return true;
    }

    /** Draws the outgoing field fading out and the current field growing in; during a band
     *  rebuild only the outgoing field is drawn. */
    private static void drawFields(GlShader s, float grow, FrustumIntersection frustum, int[] stats) {
        if (lodRebuild) {
            drawField(s, outgoing.values(), 1f, frustum, stats);
        } else {
            if (!outgoing.isEmpty()) drawField(s, outgoing.values(), 1f - grow, frustum, stats);
            drawField(s, chunks.values(), grow, frustum, stats);
        }
    }

    /**
     * Skips a field whose factor is nearly zero, orders chunks coarsest LOD first, culls each
     * chunk's box and issues one instanced draw per chunk with its face count.
     */
    private static void drawField(GlShader s, Collection<CloudChunk> field, float grow, FrustumIntersection frustum,
            int[] stats) {
        if (grow <= 0.001f) return;
        s.setFloat("GrowFactor", grow);
        List<CloudChunk> ordered = new ArrayList<>(field);
        ordered.sort(Comparator.comparingInt((CloudChunk c) -> c.lod).reversed());
        for (CloudChunk ch : ordered) {
            if (!ch.hasGeometry()) continue;
            int cws = CHUNK_VOX * LOD_SCALE[ch.lod];
            float minX = (float) ch.cx * cws;
            float minZ = (float) ch.cz * cws;
            if (frustum != null && !frustum.testAab(minX, cullYMin, minZ, minX + cws, cullYMax, minZ + cws)) {
                stats[2]++;
                continue;
            }
            ch.buffer.bindBase();
            // Terrain strength goes per chunk, since it depends on the chunk's LOD.
            s.setFloat("TerrainStrength", drawTerrain ? terrainStrengthFor(ch.lod) : 0f);
            mesh.drawInstanced(ch.faceCount);
            stats[0]++;
            stats[1] += ch.faceCount;
        }
    }

    /**
     * Hash of the last heightfield origin and wind cell; an equal key skips the overlap scan.
     */
    private static long lastTerrainKey = Long.MIN_VALUE;
    private static long lodDebugNanos;

    /** Marks terrain-affected chunks over the heightfield stale when the field or the wind cell moved. */
    private static void invalidateTerrainChunks() {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        if (!cfg.terrainInteraction) return;
        if (TerrainHeightField.texId() < 0 && TerrainHeightField.version() <= 0) return;
        // Combines the field origin with the wind offset in 32-block steps, so a move of either
        // re-runs the overlap test.
        long key = (long) TerrainHeightField.originX() * 73856093L ^ (long) TerrainHeightField.originZ() * 19349663L
                ^ (long) Math.floor(frameWindX / 32.0) * 83492791L ^ (long) Math.floor(frameWindZ / 32.0) * 2654435761L;
        if (key == lastTerrainKey) return;
        lastTerrainKey = key;
        float ox = TerrainHeightField.originX();
        float oz = TerrainHeightField.originZ();
        // Side length of the heightfield square in blocks.
        float span = TerrainHeightField.cell() * TerrainHeightField.res();
        for (CloudChunk ch : chunks.values()) {
            // Chunks beyond LOD 1 get no terrain push and stay untouched.
            if (terrainStrengthFor(ch.lod) <= 0f) continue;
            int cws = CHUNK_VOX * LOD_SCALE[ch.lod];
            // Chunk bounds move from cloud space back to world space by adding the wind offset.
            double x0 = (double) ch.cx * cws + frameWindX;
            double x1 = x0 + cws;
            double z0 = (double) ch.cz * cws + frameWindZ;
            double z1 = z0 + cws;
            // Any overlap between the chunk square and the heightfield square marks the chunk for
            // regeneration.
            if (!(x1 <= ox) && !(x0 >= ox + span) && !(z1 <= oz) && !(z0 >= oz + span)) ch.stale = true;
        }
    }

    /** Terrain interaction strength: full on LOD 0, half on LOD 1, none beyond. */
    private static float terrainStrengthFor(int lod) {
        // E.g. strength 0.8 gives 0.8 on LOD 0 and 0.4 on LOD 1.
        float s = DynamicCloudsConfig.get().terrainStrength;
        return switch (lod) {
            case 0 -> s;
            case 1 -> s * 0.5f;
            default -> 0f;
        };
    }

    /**
     * Footprint and stretch are raised to at least 1, the base gets the same offset and clamp as
     * writeLayer, and the seed is the layer index times 17.
     */
    private static void captureCirrus(DynamicCloudsConfig.ShapeParams p, float coverage, int layerIdx) {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        float off = cfg.realisticMode ? 0f : cfg.cloudAltitudeOffset;
        cirrusActive = true;
        cirrusBase = clampf(p.base + off, 0f, 20000f);
        cirrusFootprint = Math.max(1f, p.footprint);
        cirrusCoverage = coverage;
        cirrusStretch = Math.max(1f, p.stretch);
        cirrusBright = p.brightness <= 0f ? 1f : p.brightness;
        cirrusSeed = layerIdx * 17f;
        cirrusBaseColor[0] = p.red / 255f;
        cirrusBaseColor[1] = p.green / 255f;
        cirrusBaseColor[2] = p.blue / 255f;
        cirrusOpacity = clampf(p.opacity / 255f, 0f, 1f);
    }

    /**
     * Draws one 6-vertex sheet at the cirrus height, centred on the cloud-space camera and sized
     * by the reach; it fades from 42% to 90% of the radius, e.g. 1260 to 2700 blocks at 3000.
     */
    private static void drawCirrusPlane(Matrix4f proj, Matrix4f mvCloud) {
        double radius = frameOurDist;
        GlStateManager._enableBlend(0);
        GlStateManager._blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GlStateManager._enableDepthTest();
        GlStateManager._depthFunc(cloudDepthFunc());
        // The sheet writes no depth, so later passes are not hidden behind it.
        GlStateManager._depthMask(false);
        GlStateManager._disableCull();
        highCloudShader.bind();
        highCloudShader.setMat4("ProjMat", proj);
        highCloudShader.setMat4("ModelViewMat", mvCloud);
        highCloudShader.setVec2("CamCenter", (float) frameCloudCamX, (float) frameCloudCamZ);
        highCloudShader.setFloat("CirrusY", cirrusBase);
        highCloudShader.setFloat("Radius", (float) radius);
        highCloudShader.setFloat("Footprint", cirrusFootprint);
        highCloudShader.setFloat("Coverage", cirrusCoverage);
        highCloudShader.setFloat("Stretch", cirrusStretch);
        highCloudShader.setFloat("Seed", cirrusSeed + (float) evoT);
        highCloudShader.setFloat("Brightness", cirrusBright);
        highCloudShader.setFloat("Opacity", cirrusOpacity);
        highCloudShader.setVec3("SunColor", cirrusSun[0], cirrusSun[1], cirrusSun[2]);
        highCloudShader.setVec3("AmbientColor", cirrusAmbient[0], cirrusAmbient[1], cirrusAmbient[2]);
        highCloudShader.setFloat("RegionScale", curRegionScale);
        highCloudShader.setFloat("CirrusBandLo", cirrusBandLo);
        highCloudShader.setFloat("CirrusBandHi", cirrusBandHi);
        highCloudShader.setFloat("FadeStart", (float) (radius * 0.42));
        highCloudShader.setFloat("FadeEnd", (float) (radius * 0.9));
        // Same LOD depth uniforms as the voxel pass; the textures are already bound from it.
        if (LodDepth.active()) {
            highCloudShader.setVec2("ScreenSize", Minecraft.getInstance().gameRenderer.mainRenderTarget().width,
                    Minecraft.getInstance().gameRenderer.mainRenderTarget().height);
            highCloudShader.setFloat("DepthZeroToOne", depthZeroToOne());
            for (int slot = 0; slot < LodDepth.SLOTS; slot++) {
                String suffix = slot == LodDepth.SLOT_DH ? "" : "2";
                if (LodDepth.active(slot)) {
                    highCloudShader.setInt("LodMode" + suffix, LodDepth.mode(slot));
                    highCloudShader.setInt("LodIsVoxy" + suffix, slot == LodDepth.SLOT_VOXY ? 1 : 0);
                    highCloudShader.setMat4("LodProj" + suffix, LodDepth.proj(slot));
                    highCloudShader.setInt("LodDepthTex" + suffix, 6 + slot);
                } else {
                    highCloudShader.setInt("LodMode" + suffix, 0);
                }
            }
        } else {
            highCloudShader.setInt("LodMode", 0);
            highCloudShader.setInt("LodMode2", 0);
        }
        GL43.glBindVertexArray(fogVao);
        GL43.glDrawArrays(GL11.GL_TRIANGLES, 0, 6);
        GL43.glBindVertexArray(0);
        GlShader.unbind();
        GlStateManager._disableBlend(0);
        GlStateManager._depthMask(true);
    }

    /** Loads the GL programs and buffers once; a non-OpenGL device switches to the Vulkan path. */
    private static boolean ensureLoaded() {
        if (vulkanMode) return true;
        if (shader != null) return true;
        if (failed) return false;
        try {
            GpuDevice dev = RenderSystem.tryGetDevice();
            if (dev != null) {
                String backend = String.valueOf(dev.getDeviceInfo().backendName());
                // Any backend name without opengl, ignoring case, selects Vulkan mode without
                // loading GL programs.
                if (!backend.toLowerCase(Locale.ROOT).contains("opengl")) {
                    vulkanMode = true;
                    DynamicClouds.LOGGER.info("[Dynamic Clouds] GPU backend '{}' is not OpenGL - using the backend-agnostic cloud path.",
                            backend);
                    return true;
                }
            }
        } catch (Throwable e) {
            // device query failed: fall through to the OpenGL path
        }
        try {
            Minecraft client = Minecraft.getInstance();
            shader = new GlShader(client.getResourceManager(),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/cloud_draw.vsh"),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/cloud_draw.fsh"));
            // The draw programs' face block is mapped to the binding the chunk buffers use.
            shader.bindStorageBlock("SideInfoBuffer", SIDE_BINDING);
            thickShader = new GlShader(client.getResourceManager(),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/cloud_draw.vsh"),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/cloud_thickness.fsh"));
            thickShader.bindStorageBlock("SideInfoBuffer", SIDE_BINDING);
            mesh = InstanceableMesh.quad();
            compute = new ComputeShader(client.getResourceManager(),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/cloud_compute.comp"), Map.of());
            scratch = new Ssbo(SIDE_BINDING);
            // The scratch buffer is allocated once at full size and reused for every chunk.
            scratch.allocate((long) SCRATCH_FACES * BYTES_PER_FACE, GL43.GL_DYNAMIC_DRAW);
            counter = new Ssbo(COUNTER_BINDING);
            fogShader = new GlShader(client.getResourceManager(),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/fog_overlay.vsh"),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/fog_overlay.fsh"));
            fogVao = GL43.glGenVertexArrays();
            highCloudShader = new GlShader(client.getResourceManager(),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/highcloud.vsh"),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/highcloud.fsh"));
            createCoverageTexture();
            coverageCompute = new ComputeShader(client.getResourceManager(),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/shadow_coverage.comp"), Map.of());
            shadowApplyShader = new GlShader(client.getResourceManager(),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/shadow_apply.vsh"),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/shadow_apply.fsh"));
            underDeckFogShader = new GlShader(client.getResourceManager(),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/shadow_apply.vsh"),
                    Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/underdeck_fog.fsh"));
            DynamicClouds.LOGGER.info("[Dynamic Clouds] voxel renderer loaded OK (draw={}, compute={})",
                    shader.glId(), compute.glId());
            return true;
        } catch (Exception e) {
            failed = true;
            DynamicClouds.LOGGER.error("[Dynamic Clouds] voxel renderer init FAILED (GL 4.3 / compute shader unsupported?)",
                    e);
            return false;
        }
    }

    /**
     * Frees the chunk fields and GL objects and resets the caches; dynDistCur -1 makes the next
     * reach start afresh, failed = false allows a new load attempt, and vulkanMode is left as it
     * was.
     */
    public static void close() {
        clearChunks();
        freeOutgoing();
        lodRebuild = false;
        dynDistCur = -1;
        lastStage = null;
        if (shader != null) {
            shader.close();
            shader = null;
        }
        if (thickShader != null) {
            thickShader.close();
            thickShader = null;
        }
        if (thickTex >= 0) {
            GL43.glDeleteTextures(thickTex);
            thickTex = -1;
        }
        if (thickFbo >= 0) {
            GL43.glDeleteFramebuffers(thickFbo);
            thickFbo = -1;
        }
        if (compute != null) {
            compute.close();
            compute = null;
        }
        if (mesh != null) {
            mesh.close();
            mesh = null;
        }
        if (scratch != null) {
            scratch.close();
            scratch = null;
        }
        if (counter != null) {
            counter.close();
            counter = null;
        }
        if (fogShader != null) {
            fogShader.close();
            fogShader = null;
        }
        if (highCloudShader != null) {
            highCloudShader.close();
            highCloudShader = null;
        }
        if (fogVao >= 0) {
            GL43.glDeleteVertexArrays(fogVao);
            fogVao = -1;
        }
        if (coverageTex >= 0) {
            GL43.glDeleteTextures(coverageTex);
            coverageTex = -1;
        }
        if (coverageCompute != null) {
            coverageCompute.close();
            coverageCompute = null;
        }
        if (shadowApplyShader != null) {
            shadowApplyShader.close();
            shadowApplyShader = null;
        }
        if (underDeckFogShader != null) {
            underDeckFogShader.close();
            underDeckFogShader = null;
        }
        failed = false;
        lastParams = null;
        coverageParams = null;
    }

    /**
     * Debug target and program for the LOD depth dump, created on first use.
     */
    private static int lodDbgFbo = -1;
    private static int lodDbgTex = -1;
    private static GlShader lodDbgShader;

    /** Debug: at most every 5 s, renders the LOD depth texture into a 512x512 target, logs the
     *  bounding box of its content and writes it to a PNG. */
    private static void debugLodDepth() {
        if (System.nanoTime() - lodDebugNanos < 5_000_000_000L) return;
        lodDebugNanos = System.nanoTime();
        int dbgSlot = LodDepth.active(LodDepth.SLOT_DH) ? LodDepth.SLOT_DH : LodDepth.SLOT_VOXY;
        Matrix4f pm = LodDepth.proj(dbgSlot);
        DynamicClouds.LOGGER.info("[Dynamic Clouds] LOD depth diag: tex={} m22={} m32={} mode={}",
                LodDepth.texId(dbgSlot), pm.m22(), pm.m32(), LodDepth.mode(dbgSlot));
        try {
            int size = 512;
            if (lodDbgShader == null) {
                lodDbgShader = new GlShader(Minecraft.getInstance().getResourceManager(),
                        Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/shadow_apply.vsh"),
                        Identifier.fromNamespaceAndPath("dynamic-clouds", "shaders/loddepth_debug.fsh"));
                lodDbgTex = GL11.glGenTextures();
                int pt = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, lodDbgTex);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, size, size, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, pt);
                lodDbgFbo = GL30.glGenFramebuffers();
            }
            int prevFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            int[] vp = new int[4];
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, vp);
            int prevActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, lodDbgFbo);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, lodDbgTex, 0);
            GL11.glViewport(0, 0, size, size);
            GlStateManager._disableDepthTest();
            GlStateManager._depthMask(false);
            lodDbgShader.bind();
            lodDbgShader.setInt("LodTex", 7);
            GL13.glActiveTexture(GL13.GL_TEXTURE7);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, LodDepth.texId(dbgSlot));
            GL13.glActiveTexture(prevActive);
            GL43.glBindVertexArray(fogVao);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            GL43.glBindVertexArray(0);
            GlShader.unbind();
            GL11.glFinish();
            ByteBuffer bb = BufferUtils.createByteBuffer(size * size * 4);
            int pt2 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, lodDbgTex);
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, bb);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, pt2);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, prevFbo);
            GL11.glViewport(vp[0], vp[1], vp[2], vp[3]);
            GlStateManager._enableDepthTest();
            GlStateManager._depthMask(true);
            // Blue value of an empty pixel depends on the depth mode
            int clear = LodDepth.mode(dbgSlot) == 1 ? 255 : 0;
            int minX = size, minY = size, maxX = -1, maxY = -1;
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int i = (y * size + x) * 4;
                    int r = bb.get(i) & 0xFF, g = bb.get(i + 1) & 0xFF, b = bb.get(i + 2) & 0xFF;
                    img.setRGB(x, size - 1 - y, (r << 16) | (g << 8) | b);
                    if (Math.abs(b - clear) > 1) {
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y);
                        maxY = Math.max(maxY, y);
                    }
                }
            }
            File out = new File("dyclouds_loddepth_debug.png");
            ImageIO.write(img, "png", out);
            DynamicClouds.LOGGER.info("[Dynamic Clouds] LOD depth dump: content bbox x[{}..{}] y[{}..{}] of {} -> {}",
                    minX, maxX, minY, maxY, size, out.getAbsolutePath());
        } catch (Exception e) {
            DynamicClouds.LOGGER.warn("[Dynamic Clouds] LOD depth dump failed", e);
        }
    }

    /** Lights the base, per-layer and cirrus colours by time of day, moon phase and dusk tint. */
    private static void computeCloudColors(ClientLevel world, float tickDelta) {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        long time = world != null ? world.getOverworldClockTime() : 6000L;
        float dayFrac = (time % 24000L) / 24000f;
        float sunHeight = (float) Math.sin(dayFrac * 2.0 * Math.PI);
        // The moon phase is the day number modulo 8.
        float moon = MOON_PHASE_BRIGHTNESS[(int) (time / 24000L % 8L)];
        float nightFloor = cfg.nightBrightness * (0.15f + 0.85f * moon);
        // E.g. sunHeight 0.15 gives exactly 1; values below −0.2 give 0 before the night floor
        // raises it.
        float dayB = clampf((sunHeight + 0.2f) / 0.35f, nightFloor, 1f);
        float nightness = 1f - clampf((sunHeight + 0.2f) / 0.35f, 0f, 1f);
        // No dusk tint under a rainy deck unless the camera is above it
        boolean sunReaches = !isRainyStage() || WeatherController.cameraAboveClouds();
        // Warmth peaks at sunHeight 0 and is gone once |sunHeight| reaches 0.3, scaled by the dusk
        // tint strength.
        float warm = sunReaches ? clampf(1f - Math.abs(sunHeight) / 0.3f, 0f, 1f) * cfg.duskTintStrength : 0f;
        float dr = cfg.duskRed / 255f;
        float dg = cfg.duskGreen / 255f;
        float db = cfg.duskBlue / 255f;
        // Rain, and thunder under STORM and ORCAN, scale the layers' light and opacity
        boolean thunder = isRainyStage() && WeatherController.current() != WeatherState.RAIN;
        // Rain brightness and opacity apply in RAIN, the thunder values in STORM and ORCAN; other
        // stages keep 1.
        float wb = !isRainyStage() ? 1f : thunder ? cfg.thunderBrightness : cfg.rainBrightness;
        float wo = !isRainyStage() ? 1f : thunder ? cfg.thunderOpacity : cfg.rainOpacity;
        // Slot 0 of cloudSun and cloudAmbient is lit from a pure white base without weather
        // dimming.
        applyColorModel(1f, 1f, 1f, dr, dg, db, warm, dayB, nightness, cloudSun, cloudAmbient, 0);
        for (int i = 0; i < curLayerCount; i++) {
            applyColorModel(curLayerBaseColor[i * 3], curLayerBaseColor[i * 3 + 1], curLayerBaseColor[i * 3 + 2],
                    dr, dg, db, warm, dayB * wb, nightness, layerSun, layerAmbient, i * 3);
            layerOpacity[i] = Math.min(1f, curLayerOpacity[i] * wo);
            layerEdge[i] = curLayerEdge[i];
            layerFade[i] = curLayerFade[i];
        }
        applyColorModel(cirrusBaseColor[0], cirrusBaseColor[1], cirrusBaseColor[2], dr, dg, db, warm, dayB, nightness,
                cirrusSun, cirrusAmbient, 0);
    }

    /**
     * E.g. a white base with no warmth, dayB 1 and nightness 1 gives sun (0.78, 0.86, 1.0) and
     * ambient (0.48, 0.57, 0.74).
     */
    private static void applyColorModel(float br, float bg, float bb, float dr, float dg, float db, float warm,
            float dayB, float nightness, float[] outSun, float[] outAmbient, int o) {
        float sr = mixf(br, dr, warm) * dayB;
        float sg = mixf(bg, dg, warm) * dayB;
        float sb = mixf(bb, db, warm) * dayB;
        // Night shifts toward blue
        sr *= mixf(1f, 0.78f, nightness);
        sg *= mixf(1f, 0.86f, nightness);
        outSun[o] = sr;
        outSun[o + 1] = sg;
        outSun[o + 2] = sb;
        outAmbient[o] = sr * 0.62f;
        outAmbient[o + 1] = sg * 0.66f;
        outAmbient[o + 2] = sb * 0.74f;
    }

    private static boolean isRainyStage() {
        // With weather off no stage counts as rainy.
        if (!DynamicCloudsConfig.get().weatherEnabled) return false;
        WeatherState s = WeatherController.current();
        return s == WeatherState.RAIN || s == WeatherState.STORM || s == WeatherState.ORCAN;
    }

    private static float clampf(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static float mixf(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Sun direction from the day time, kept at least slightly above the horizon. */
    private static Vector3f sunDirection(ClientLevel world, float tickDelta) {
        long time = world != null ? world.getOverworldClockTime() : 6000L;
        float dayFrac = (time % 24000L) / 24000f;
        float ang = dayFrac * 6.2831855f;
        Vector3f d = new Vector3f((float) Math.cos(ang), (float) Math.max(0.15, Math.sin(ang)), 0.35f);
        return d.normalize();
    }

    /** Packs LOD (4 bits) and chunk x/z (30 bits each) into one map key. */
    private static long key(int lod, int cx, int cz) {
        return (long) (lod & 0xF) << 60 | (long) (cx & 0x3FFFFFFF) << 30 | cz & 0x3FFFFFFFL;
    }

    /**
     * For positive a and b; e.g. ceilDiv(9, 4) is 3.
     */
    private static int ceilDiv(int a, int b) {
        return (a + b - 1) / b;
    }

    /**
     * Rounds up to a multiple, e.g. ceilTo(57, 4) is 60.
     */
    private static int ceilTo(int v, int mult) {
        return (v + mult - 1) / mult * mult;
    }

    /** Satellite mode: the field covers the render radius times this factor. */
    private static final double SAT_OVERSCAN = 1.6;

    // ---- Dynamic cloud distance ----
    private static final double DYN_MIN_DIST = 700;
    private static double dynDistCur = -1; // -1 = uninitialized
    // Per-frame cloud-space camera and reach
    private static double frameCloudCamX, frameCloudCamZ, frameOurDist;

    /**
     * Set at the start of each render and shared with the noise, the mesher, the coverage pass,
     * the cirrus shader and the snapshot.
     */
    private static float curRegionScale;
}
