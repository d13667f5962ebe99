package mobius.dyclouds.config;

import java.util.Arrays;

/** Scripted skies for scenic mode: per weather state, a few hand-placed cloud scenes, chosen by position. */
public final class ScenicSkies {

    public static final int MAX_PLACE = 16, PLACE_FLOATS = 8;
    public static final int KIND_BLOB = 1, KIND_FRONT = 2, KIND_FIELD = 3, KIND_CLEAR = 4;

    /** A placed cloud mass: kind, cloud type, azimuth, distance, kind-specific parameters and weight. */
    private record Placement(int kind, ShapeType type, float az, float dist, float p0, float p1, float p2, float w) {
        static Placement blob(ShapeType t, float az, float dist, float rInner, float rOuter, float w) {
            return new Placement(KIND_BLOB, t, az, dist, rInner, rOuter, 0f, w);
        }
        static Placement front(ShapeType t, float az, float distToEdge, float soft, float w) {
            return new Placement(KIND_FRONT, t, az, distToEdge, soft, 0f, 0f, w);
        }
        static Placement field(ShapeType t, float cell, float fill, float keep, float w) {
            return new Placement(KIND_FIELD, t, 0f, 0f, cell, fill, keep, w);
        }
        /** A clearing with an inner and an outer radius. */
        static Placement clear(ShapeType t, float rInner, float rOuter, float w) {
            return new Placement(KIND_CLEAR, t, 0f, 0f, rInner, rOuter, 0f, w);
        }
    }

    /**
     * wall routes cumulonimbus placements into the wall slot. base lists per-type base weights as
     * type, weight pairs.
     */
    private record Scene(boolean wall, Object[] base, Placement... places) { }

    // Empty scene: every slot keeps base weight 1 and nothing is placed.
    private static final Scene NEUTRAL = new Scene(false, new Object[0]);

    // EXTREMELY_SUNNY: either an empty sky or a pair of distant thunderheads.
    private static final Scene[] EXTREMELY_SUNNY = {
        NEUTRAL,
        new Scene(true, new Object[]{ShapeType.CUMULONIMBUS, 0f},
            Placement.blob(ShapeType.CUMULONIMBUS, 0f, 3400f, 1500f, 2800f, 1.6f),
            Placement.blob(ShapeType.CUMULONIMBUS, 120f, 4600f, 1300f, 2600f, 1.6f)),
    };

    // SUNNY: cumulus fields with a thunderhead as the landmark.
    private static final Scene[] SUNNY = {
        // cumulus field with a clearing, a near cumulus and a thunderhead
        new Scene(true, new Object[]{ShapeType.CUMULUS, 0f, ShapeType.CUMULONIMBUS, 0f},
            Placement.field(ShapeType.CUMULUS, 720f, 0.66f, 1.0f, 1.5f),
            Placement.clear(ShapeType.CUMULUS, 600f, 1400f, 1.6f),
            Placement.blob(ShapeType.CUMULUS, 40f, 2200f, 700f, 1300f, 1.3f),
            Placement.blob(ShapeType.CUMULONIMBUS, 75f, 3400f, 1500f, 2800f, 1.6f)),
        // sparser cumulus field, a large cumulus and a thunderhead
        new Scene(true, new Object[]{ShapeType.CUMULUS, 0f, ShapeType.CUMULONIMBUS, 0f},
            Placement.field(ShapeType.CUMULUS, 800f, 0.52f, 0.55f, 1.5f),
            Placement.blob(ShapeType.CUMULUS, 210f, 2600f, 900f, 1800f, 1.2f),
            Placement.blob(ShapeType.CUMULONIMBUS, 300f, 3600f, 1500f, 2800f, 1.6f)),
        // cumulus field with a clearing and a closer thunderhead
        new Scene(true, new Object[]{ShapeType.CUMULUS, 0f, ShapeType.CUMULONIMBUS, 0f},
            Placement.field(ShapeType.CUMULUS, 650f, 0.58f, 0.9f, 1.4f),
            Placement.clear(ShapeType.CUMULUS, 600f, 1400f, 1.4f),
            Placement.blob(ShapeType.CUMULONIMBUS, 0f, 3000f, 1600f, 3000f, 1.6f)),
    };

    // FAIR CLOUDY: altocumulus and stratocumulus fronts over cumulus, or a broken stratocumulus field.
    private static final Scene[] FAIR_CLOUDY = {
        new Scene(false, new Object[]{ShapeType.ALTOCUMULUS, 0f, ShapeType.STRATOCUMULUS, 0.25f, ShapeType.CUMULUS, 0f},
            Placement.front(ShapeType.ALTOCUMULUS, 0f, -400f, 900f, 1.05f),
            Placement.front(ShapeType.STRATOCUMULUS, 0f, 1500f, 1200f, 0.8f),
            Placement.field(ShapeType.CUMULUS, 700f, 0.5f, 0.6f, 1.4f),
            Placement.front(ShapeType.CUMULUS, 0f, 300f, 800f, -1.8f)),
        // stratocumulus field with a clearing and an altocumulus mass
        new Scene(false, new Object[]{ShapeType.STRATOCUMULUS, 0f, ShapeType.ALTOCUMULUS, 0f, ShapeType.CUMULUS, 0f},
            Placement.field(ShapeType.STRATOCUMULUS, 1000f, 0.82f, 1f, 1.4f),
            Placement.clear(ShapeType.STRATOCUMULUS, 500f, 1200f, 1.4f),
            Placement.blob(ShapeType.ALTOCUMULUS, 300f, 1800f, 900f, 1700f, 1.3f)),
    };

    // RAIN: stratus patches and nimbostratus.
    private static final Scene[] RAIN = {
        new Scene(false, new Object[]{ShapeType.STRATUS, 0.35f},
            Placement.blob(ShapeType.STRATUS, 60f, 700f, 400f, 900f, 1.1f),
            Placement.blob(ShapeType.STRATUS, 170f, 1500f, 400f, 900f, 1.1f),
            Placement.blob(ShapeType.STRATUS, 280f, 1100f, 400f, 900f, 1.1f),
            Placement.blob(ShapeType.NIMBOSTRATUS, 90f, 3500f, 1200f, 2600f, -0.3f)),
        // nimbostratus and stratus fronts over a stratus field
        new Scene(false, new Object[]{ShapeType.STRATUS, 0.3f},
            Placement.front(ShapeType.NIMBOSTRATUS, 0f, 2500f, 1500f, -0.45f),
            Placement.field(ShapeType.STRATUS, 800f, 0.5f, 0.5f, 1.0f),
            Placement.front(ShapeType.STRATUS, 0f, 1500f, 1200f, -1.2f)),
    };

    // STORM: a cumulonimbus front or a close cell.
    private static final Scene[] STORM = {
        // cumulonimbus front backed by nimbostratus
        new Scene(false, new Object[]{ShapeType.CUMULONIMBUS, 0f, ShapeType.NIMBOSTRATUS, 0.55f, ShapeType.STRATUS, 0.6f},
            Placement.front(ShapeType.CUMULONIMBUS, 0f, 1800f, 700f, 1.6f),
            Placement.front(ShapeType.NIMBOSTRATUS, 0f, 1200f, 900f, 0.7f)),
        // close cell
        new Scene(false, new Object[]{ShapeType.CUMULONIMBUS, 0f, ShapeType.NIMBOSTRATUS, 0.8f, ShapeType.STRATUS, 0.7f},
            Placement.blob(ShapeType.CUMULONIMBUS, 0f, 900f, 1400f, 2600f, 1.6f),
            Placement.field(ShapeType.STRATUS, 600f, 0.55f, 0.8f, 0.9f)),
    };

    private static Scene[] scenesFor(WeatherState st) {
        return switch (st) {
            case EXTREMELY_SUNNY -> EXTREMELY_SUNNY;
            case SUNNY -> SUNNY;
            case FAIR_CLOUDY -> FAIR_CLOUDY;
            case RAIN -> RAIN;
            case STORM -> STORM;
            default -> new Scene[]{NEUTRAL};
        };
    }

    private static Scene pick(WeatherState st, long variant) {
        Scene[] all = scenesFor(st);
        // floorMod keeps the index non-negative for the negative hashes that variant() often
        // returns.
        return all[Math.floorMod(variant, all.length)];
    }

    /** Variant per state and 512-block cell, so the scene depends on position rather than time. */
    public static long variant(WeatherState st, double ax, double az) {
        // Each input is multiplied by its own odd 64-bit constant before mixing, so neighbouring
        // cells and states land on unrelated hashes. Flooring keeps negative coordinates from
        // sharing cell 0 with positive ones.
        long h = st.ordinal() * 0x9E3779B97F4A7C15L
            ^ (long) Math.floor(ax / 512.0) * 0xC2B2AE3D27D4EB4FL
            ^ (long) Math.floor(az / 512.0) * 0x165667B19E3779F9L;
        // Final avalanche step, so that both the low bits used by pick and the bits shifted out
        // for the rotation vary.
        h ^= h >>> 29; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 32;
        return h;
    }

    /** Whether the picked scene puts its cumulonimbus into the wall-cloud slot. */
    public static boolean usesWall(WeatherState st, long variant) {
        return pick(st, variant).wall;
    }

    /** Fills the per-slot base weights (1 unless the scene sets one) and the placed masses for the picked scene. Returns the placement count. */
    public static int compose(WeatherState st, long variant, ShapeType[] slotType, int slots, int wallSlot, boolean realistic, float[] baseW, float[] place) {
        Scene sc = pick(st, variant);
        // Uses bits above the ones that pick the scene, so the rotation varies independently of
        // the scene index. The result is in [0, 359] degrees.
        float rot = (float) Math.floorMod(variant >>> 8, 360L);
        // placements are authored in normal-look blocks; realistic distances are scaled up six times
        float ds = realistic ? 6f : 1f;
        // Slots at or beyond the slot count keep weight 1, because only the first slots are
        // overwritten below.
        Arrays.fill(baseW, 1f);
        for (int i = 0; i < slots; i++) baseW[i] = baseFor(sc, slotType[i]);
        // The wall slot takes the scene's cumulonimbus base weight even when the wall is unused. A
        // negative wallSlot skips this step.
        if (wallSlot >= 0) baseW[wallSlot] = baseFor(sc, ShapeType.CUMULONIMBUS);

        int n = 0;
        for (Placement p : sc.places) {
            // At most MAX_PLACE entries are written. The place array must hold MAX_PLACE ×
            // PLACE_FLOATS floats.
            if (n >= MAX_PLACE) break;
            int slot = slotFor(p.type, slotType, slots, wallSlot, sc.wall);
            // Placements whose cloud type has no slot are dropped without using a record, so
            // records stay packed.
            if (slot < 0) continue;
            int o = n * PLACE_FLOATS;
            // the whole scene is rotated by a per-variant angle
            double rad = Math.toRadians(p.az + rot);
            place[o] = p.kind;
            place[o + 1] = slot;
            if (p.kind == KIND_FRONT) {
                // unit direction of the front, edge distance and softness
                place[o + 2] = (float) Math.sin(rad);
                // Azimuth 0 points toward negative Z: sin gives the X part and −cos the Z part of
                // the direction.
                place[o + 3] = (float) -Math.cos(rad);
                place[o + 4] = p.dist * ds;      // distance to the front edge
                place[o + 5] = p.p0 * ds;        // edge softness
                place[o + 6] = 0f;
            } else if (p.kind == KIND_FIELD) {
                // fields: p0 = cell size, p1 = fill, p2 = keep (no position)
                place[o + 2] = 0f; place[o + 3] = 0f;
                place[o + 4] = p.p0 * ds; place[o + 5] = p.p1; place[o + 6] = p.p2;
            } else { // blob + clear: offset from the anchor, inner and outer radius
                place[o + 2] = (float) (Math.sin(rad) * p.dist * ds);
                place[o + 3] = (float) (-Math.cos(rad) * p.dist * ds);
                place[o + 4] = p.p0 * ds; place[o + 5] = p.p1 * ds; place[o + 6] = 0f;
            }
            // Weights are never scaled by ds, and negative weights such as −1.8 are passed through
            // unchanged.
            place[o + 7] = p.w;
            n++;
        }
        return n;
    }

    /** Index of the picked scene within its weather state's list. */
    public static float sceneId(WeatherState st, long variant) {
        return Math.floorMod(variant, scenesFor(st).length);
    }

    private static float baseFor(Scene sc, ShapeType type) {
        // base holds alternating pairs of type and Float weight. A trailing odd entry is ignored,
        // and the cast fails if a weight is not a boxed Float.
        for (int i = 0; i + 1 < sc.base.length; i += 2) if (sc.base[i] == type) return ((Float) sc.base[i + 1]);
        return 1f;
    }

    private static int slotFor(ShapeType type, ShapeType[] slotType, int slots, int wallSlot, boolean sceneWall) {
        // Cumulonimbus goes to the wall slot only when both the scene and the caller allow it.
        // Otherwise it falls back to a normal slot of that type.
        if (type == ShapeType.CUMULONIMBUS && sceneWall && wallSlot >= 0) return wallSlot;
        for (int i = 0; i < slots; i++) if (slotType[i] == type) return i;
        return -1;
    }

    private ScenicSkies() { }
}
