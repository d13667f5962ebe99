package mobius.dyclouds.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.platform.Platform;

/** File config: dynamic-clouds.json in the platform config dir, created with defaults on first run. */
public class DynamicCloudsConfig {

    // -- Clouds ---------------------------------------------------------------
    /** Master switch for the whole mod. */
    public boolean enabled = true;
    /** Cloud layer render radius in chunks. */
    public int cloudDistanceChunks = 1024;
    public float windSpeed = 1.5f;
    public float windAngle = 45f;
    public boolean dynamicWind = true;
    /** Wind near an Elytra-flying player. */
    public boolean elytraWind = true;
    public float elytraWindStrength = 1.0f;
    public boolean dynamicCloudDistance = true;
    /** Smooth cloud movement / transitions / shading. */
    public boolean smoothTransitions = true;
    /** Speed at which cloud shapes evolve. */
    public float cloudEvolutionSpeed = 0.1f;

    // -- Terrain interactions -------------------------------------------------
    /** Clouds bend around terrain. */
    public boolean terrainInteraction = true;
    public float terrainStrength = 1.0f;
    /** Distance (m ≈ blocks) from terrain where clouds start to bend. */
    public float terrainMargin = 4f;
    /** Cap on the terrain-driven displacement (m ≈ blocks). */
    public float terrainMaxPush = 4f;
    public boolean stuckClouds = false;
    /** Terrain uplift on stuck clouds follows wind direction up to this roof angle (°). */
    public float terrainMaxLiftAngle = 40f;
    public boolean releaseStuckClouds = true;

    // -- Lighting / color -----------------------------------------------------
    public float nightBrightness = 0.35f;
    public int duskRed = 255, duskGreen = 200, duskBlue = 150;
    public float duskTintStrength = 0.6f;
    public float rainBrightness = 0.7f;
    public float rainOpacity = 1.2f;
    public float thunderBrightness = 0.45f;
    public float thunderOpacity = 1.4f;

    // -- Fog & flash ----------------------------------------------------------
    /** Extra fog inside clouds. */
    public boolean fogInClouds = true;
    public float fogDensity = 0.9f;
    /** Fog inside the cloud layer when it rains/storms. */
    public boolean weatherFog = true;
    public float weatherFogDensity = 1.0f;
    /** Lightning flicker inside the cloud layer during thunderstorms. */
    public boolean lightningFlashes = true;

    // -- Advanced -------------------------------------------------------------
    /** Keep the sky clear above the cloud layer. */
    public boolean aboveCloudsClear = true;
    public float cloudCeilingY = 0f;
    /** Offset applied to the cloud layer altitude. */
    public float cloudAltitudeOffset = 0f;
    public boolean dynamicWeather = false;
    public boolean shaderSupport = true;
    public boolean vulkanCompatDraw = false;

    // -- Weather --------------------------------------------------------------
    public boolean weatherEnabled = true;
    /** How cloud masses are seeded. */
    public WeatherMode weatherMode = WeatherMode.AUTO;
    /** Cloud type shown in the preview. */
    public ShapeType previewType = ShapeType.CUMULUS;

    // -- Real-life weather ----------------------------------------------------
    /** Drive the sky from real-world weather at the configured coordinates. */
    public boolean realLifeWeather = false;
    /** Real-world latitude used when {@link #realLifeWeather} is on, degrees [-90, 90]. */
    public double realLifeLat = 51.5074;
    /** Real-world longitude used when {@link #realLifeWeather} is on, degrees [-180, 180]. */
    public double realLifeLon = -0.1278;

    /** Size in km of the real-life weather region spanning the render diameter, clamped to [8, 4000]. */
    public double realLifeRegionKm() {
        // Diameter is twice the render radius converted to metres. Example: 1024 chunks at a
        // distance scale of 1 gives 16384 blocks of radius; at 5.625 m per block that is 2 × 16384
        // × 5.625 / 1000 ≈ 184 km. In realistic mode the same radius gives ≈ 33 km.
        return Math.max(8.0, Math.min(4000.0, 2.0 * renderRadiusBlocks() * metersPerBlock() / 1000.0));
    }

    // -- Cloud morphologies ----------------------------------------------------
    /** Legacy sprite look. */
    public static final int MORPH_LEGACY = 0;
    /** Cumuliform: rounded heaped clouds. */
    public static final int MORPH_CUMULIFORM = 1;
    /** Stratiform: long flat sheets. */
    public static final int MORPH_STRATIFORM = 2;
    /** Cellular: clustered cells. */
    public static final int MORPH_CELLULAR = 3;
    /** Cirriform: fine, high and thin streamers. */
    public static final int MORPH_CIRRIFORM = 4;
    /** Cumulonimbus: storm tower. */
    public static final int MORPH_CUMULONIMBUS = 5;
    /** Realistic scale: 1 metre per block and the realistic shape set. */
    public boolean realisticMode = false;
    /** Render workload preset; scales the render radius and the voxel size. */
    public CloudQuality quality = CloudQuality.MAXIMUM;
    public boolean scenicMode = false;

    // -- Real-life map window --------------------------------------------------
    /** Map center latitude [-90, 90]. */
    public double realLifeMapCenterLat = 51.5074;
    /** Map center longitude [-180, 180]. */
    public double realLifeMapCenterLon = -0.1278;
    /** Map zoom. */
    public float realLifeMapZoom = 4.0f;
    /** Seconds to morph old sky into new when sky params change. */
    public float transitionSeconds = 5.0f;

    // -- Effects ---------------------------------------------------------------
    /** Lightning bolts during storms. */
    public boolean lightning = true;
    public float lightningRate = 1f;
    /** Ambient wind sound. */
    public boolean windSound = true;

    // -- Cloud shadows ---------------------------------------------------------
    public boolean cloudShadows = true;
    public float cloudShadowStrength = 0.45f;
    /** Cloud shadow debug view; 0 is off. */
    public int cloudShadowDebug = 0;

    /** World metres per block in the Normal look (1.0 when realistic). */
    public static final float NORMAL_METERS_PER_BLOCK = 5.625f;

    /** Per-type cloud shape tuning. */
    public static class ShapeParams {
        public float base, footprint, coverage, thickness, plumpness, detail, baseRagged, stretch;
        /** Brightness multiplier; 1.0 = neutral. */
        public float brightness = 1.0f;
        public float gradient = 0f;
        /** Sprite morphology: 0 legacy, 1 cumuliform, 2 stratiform, 3 cellular, 4 cirriform, 5 cumulonimbus (see MORPH_*). */
        public float morphology = 0f;
        public int red = 255, green = 255, blue = 255, opacity = 255;
        /**
         * Cloud-edge translucency: <b>edgeOpacity</b> is how see-through the edges get,
         * <b>edgeFadeDepth</b> is how much of the radius that fade covers, and
         * <b>jagged</b> is how much the outline wavers.
         */
        public float edgeOpacity = 0.4f;
        public float edgeFadeDepth = 0.5f;
        public float jagged = 0.15f;
        public ShapeParams() {}

        /**
         * Returns this so calls can be chained onto a constructor call. The int is stored in the
         * float morphology field.
         */
        public ShapeParams morph(int m) { this.morphology = m; return this; }

        /**
         * Colour, opacity and edge fields keep their declared defaults here. The config
         * constructor adjusts them per type afterwards.
         */
        public ShapeParams(float base, float footprint, float coverage, float thickness, float plumpness, float detail, float baseRagged, float stretch, float brightness, float gradient) {
            this.base = base;
            this.footprint = footprint;
            this.coverage = coverage;
            this.thickness = thickness;
            this.plumpness = plumpness;
            this.detail = detail;
            this.baseRagged = baseRagged;
            this.stretch = stretch;
            this.brightness = brightness;
            this.gradient = gradient;
        }
    }

    // -- Normal look: per-type tuning ------------------------------------------
    /** Per-type enable flags, indexed by ShapeType ordinal. */
    public boolean[] typeEnabled = {true, true, true, true, true, true, true};
    /** Base voxel scale per type, rounded down to a power of two (minimum 1). */
    public int[] normalVoxelScale = {2, 2, 4, 1, 4, 1, 4};
    /**
     * Realistic-look counterpart of normalVoxelScale, indexed by ShapeType ordinal. It is rounded
     * the same way in voxelScaleFor.
     */
    public int[] realisticVoxelScale = {8, 16, 16, 8, 32, 2, 32};

    public ShapeParams cumulus = new ShapeParams(180, 160, 0.31f, 40f, 2.2f, 4.5f, 3.5f, 1.0f, 1.0f, 0.35f);
    public ShapeParams stratocumulus = new ShapeParams(198, 192, 0.48f, 9f, 4.8f, 3.5f, 3.0f, 3.4f, .85f, .15f);
    public ShapeParams stratus = new ShapeParams(193, 177, -0.37f, 4f, 28f, 2.5f, 2f, 4.7f, .4f, .35f);
    public ShapeParams altocumulus = new ShapeParams(270, 66, 0.27f, 8f, 40f, 4f, 2.5f, 1f, .9f, .15f);
    public ShapeParams nimbostratus = new ShapeParams(245, 309, -0.34f, 35f, 40f, 5.5f, 4f, 2.3f, .6f, .45f);
    public ShapeParams cirrus = new ShapeParams(384, 16, 0.29f, 2f, 9.1f, 0f, 1.5f, 10f, 1.0f, 0f);
    public ShapeParams cumulonimbus = new ShapeParams(200, 244, -0.6f, 171f, 2.4f, 8f, 10f, 6.7f, .9f, .7f);

    // -- Realistic look: per-type tuning ----------------------------------------
    public ShapeParams rCumulus = new ShapeParams(1064, 900, 0.30f, 360f, 1.6f, 0f, 10f, 1f, 1f, .35f);
    public ShapeParams rStratocumulus = new ShapeParams(1264, 750, 0.1f, 200f, 4.0f, 0f, 14f, 1.6f, .85f, .15f);
    public ShapeParams rStratus = new ShapeParams(464, 1400, -0.18f, 180f, 32f, 0f, 18f, 3.2f, .55f, .3f);
    public ShapeParams rAltocumulus = new ShapeParams(3564, 360, 0.22f, 130f, 6f, 0f, 8f, 1.2f, .9f, .15f);
    public ShapeParams rNimbostratus = new ShapeParams(1264, 1600, -0.36f, 1800f, 45f, 0f, 40f, 2.2f, .55f, .45f);
    public ShapeParams rCirrus = new ShapeParams(8064, 700, 0.24f, 200f, 8f, 0f, 12f, 6.0f, 1.00f, 0f);
    public ShapeParams rCumulonimbus = new ShapeParams(900, 2600, 0.3f, 5500f, 1.2f, 0f, 30f, 1f, .9f, .7f);

    /** Hide vanilla sky clouds while rendering. */
    public boolean suppressVanillaClouds = true;

    /** Per-type colour, opacity and edge tweaks on top of the shape defaults. */
    public DynamicCloudsConfig() {
        // These tweaks run after the field initialisers. Gson replaces only the fields present in
        // the file, so values in a loaded file win over these defaults.
        cumulus.opacity = 218;
        stratocumulus.opacity = 201;
        stratus.red = 140;
        stratus.green = 140;
        stratus.blue = 140;
        altocumulus.opacity = 187;
        cirrus.opacity = 206;
        cumulonimbus.red = 94;
        cumulonimbus.green = 94;
        cumulonimbus.blue = 94;
        stratus.edgeOpacity = 0.75f;
        stratocumulus.edgeOpacity = 0.6f;
        altocumulus.edgeOpacity = 0.6f;
        stratus.edgeFadeDepth = 1.0f;
        stratocumulus.edgeFadeDepth = 0.65f;
        altocumulus.edgeFadeDepth = 0.75f;
        cumulonimbus.edgeFadeDepth = 0.2f;
        cirrus.jagged = 0f;
        rCirrus.opacity = 200;
        rCirrus.jagged = 0f;
    }

    // ---- Derived ---------------------------------------------------------------

    public double renderRadiusBlocks() {
        // A chunk is 16 blocks, so the radius in blocks is chunks × 16 scaled by the quality
        // preset. Example: 1024 chunks at scale 1 gives 16384 blocks.
        return cloudDistanceChunks * 16.0 * quality.distanceScale();
    }

    /** World metres per block: realistic 1:1, otherwise {@link #NORMAL_METERS_PER_BLOCK}. */
    public double metersPerBlock() {
        return realisticMode ? 1.0 : NORMAL_METERS_PER_BLOCK;
    }

    /**
     * The switch is exhaustive over ShapeType, so adding a constant without a case here fails to
     * compile.
     */
    public ShapeParams realisticShape(ShapeType t) {

        return switch (t) {
            case CUMULUS -> rCumulus;
            case STRATOCUMULUS -> rStratocumulus;
            case STRATUS -> rStratus;
            case ALTOCUMULUS -> rAltocumulus;
            case NIMBOSTRATUS -> rNimbostratus;
            case CIRRUS -> rCirrus;
            case CUMULONIMBUS -> rCumulonimbus;
        };

    }

    public ShapeParams normalShape(ShapeType t) {

        return switch (t) {
            case CUMULUS -> cumulus;
            case STRATOCUMULUS -> stratocumulus;
            case STRATUS -> stratus;
            case ALTOCUMULUS -> altocumulus;
            case NIMBOSTRATUS -> nimbostratus;
            case CIRRUS -> cirrus;
            case CUMULONIMBUS -> cumulonimbus;
        };

    }

    public ShapeParams shapeFor(ShapeType t) {

        // Every shape lookup goes through this mode switch, so toggling realisticMode swaps the
        // whole tuning set at once.
        return realisticMode ? realisticShape(t) : normalShape(t);

    }

    /** Whether a cloud type is enabled; types without an entry count as enabled. */
    public boolean typeOn(ShapeType t) {
        // A null array or a short array saved by an older file leaves the remaining types on
        // instead of throwing.
        return typeEnabled == null || t.ordinal() >= typeEnabled.length || typeEnabled[t.ordinal()];
    }

    /** Base grid stamp size in blocks (power of two), bumped by the quality preset. */
    public int voxelScaleFor(ShapeType t) {
        int[] arr = realisticMode ? realisticVoxelScale : normalVoxelScale;
        // Falls back to 1 when the array is null or shorter than the enum, for example when it was
        // loaded from a hand-edited file.
        int base = (arr != null && t.ordinal() < arr.length) ? arr[t.ordinal()] : 1;
        // Rounds down to a power of two and treats zero, negative or missing entries as 1.
        // Example: 6 becomes 4, 0 becomes 1.
        base = Math.max(1, Integer.highestOneBit(Math.max(1, base)));
        // The quality preset doubles the stamp size once per shift step, so the result stays a
        // power of two.
        return base << quality.voxelShift();
    }

    // ---- IO ---------------------------------------------------------------

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static DynamicCloudsConfig INSTANCE;

    public static DynamicCloudsConfig get() {
        // Lazy and unsynchronised. The first caller loads the file, and later callers share the
        // same object until the process ends.
        if (INSTANCE == null) {
            INSTANCE = load();
        }
        return INSTANCE;
    }

    private static Path path() {
        return Platform.get().configDir().resolve("dynamic-clouds.json");
    }

    private static DynamicCloudsConfig load() {
        Path file = path();
        if (Files.exists(file)) {
            try {
                // Gson returns null for an empty file, and that case falls through to the defaults
                // below. A parse error uses the defaults for this run and leaves the file as it is.
                DynamicCloudsConfig loaded = GSON.fromJson(Files.readString(file), DynamicCloudsConfig.class);
                if (loaded != null) return loaded;
            } catch (IOException | RuntimeException e) {
                DynamicClouds.LOGGER.warn("[Dynamic Clouds] failed to read config, using defaults", e);
                return new DynamicCloudsConfig();
            }
        }
        DynamicCloudsConfig created = new DynamicCloudsConfig();
        // The defaults are written back immediately, so the file exists with every field after the
        // first run.
        created.save();
        return created;
    }

    public void save() {
        try {
            // Overwrites the whole file with every public field. A write failure is only logged,
            // and the in-memory values stay in effect.
            Files.writeString(path(), GSON.toJson(this));
        } catch (IOException e) {
            DynamicClouds.LOGGER.warn("[Dynamic Clouds] failed to write config", e);
        }
    }
}
