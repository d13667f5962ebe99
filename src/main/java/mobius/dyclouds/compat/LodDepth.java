package mobius.dyclouds.compat;

import mobius.dyclouds.config.DynamicCloudsConfig;

import org.joml.Matrix4f;

/**
 * The shared LOD depth map. Distant Horizons and Voxy each contribute a GL depth texture plus the
 * matching projection, in slot 0 (DH) and slot 1 (Voxy). poll() clears both slots first, so turning
 * the clouds off mid-session stops sampling.
 */
public final class LodDepth {
    public static final int SLOT_DH = 0;
    public static final int SLOT_VOXY = 1;
    public static final int SLOTS = 2;

    /**
     * One projection per slot, indexed by SLOT_DH and SLOT_VOXY; the matrices are reused and
     * overwritten in place, never replaced.
     */
    private static final Matrix4f[] PROJ = new Matrix4f[] { new Matrix4f(), new Matrix4f() };
    private static final int[] tex = new int[SLOTS];
    /**
     * 0 means no forced mode; 1 and 2 follow mode()'s encoding.
     */
    private static final int[] forced = new int[SLOTS];

    public static void init() {
        if (ModLoaded.distantHorizons()) {
            DhCompat.init();
        }
    }

    /**
     * Populate every slot for this frame. A slot left inactive here is simply not sampled.
     */
    public static void poll() {
        // Forced modes are reset with the textures so a Blaze reverse-Z setting from an earlier
        // frame cannot leak into this one.
        tex[SLOT_DH] = 0;
        tex[SLOT_VOXY] = 0;
        forced[SLOT_DH] = 0;
        forced[SLOT_VOXY] = 0;
        if (!DynamicCloudsConfig.get().enabled) {
            return;
        }
        if (ModLoaded.distantHorizons()) {
            tex[SLOT_DH] = DhCompat.poll(PROJ[SLOT_DH]);
        }
        if (ModLoaded.voxy()) {
            tex[SLOT_VOXY] = VoxyCompat.poll(PROJ[SLOT_VOXY]);
        }
    }

    /**
     * Unlike poll(), this leaves forced modes and projections in place.
     */
    public static void clear() {
        tex[SLOT_DH] = 0;
        tex[SLOT_VOXY] = 0;
    }

    public static boolean active() {
        return tex[SLOT_DH] > 0 || tex[SLOT_VOXY] > 0;
    }

    public static boolean active(int slot) {
        return tex[slot] > 0;
    }

    public static int texId(int slot) {
        return tex[slot];
    }

    public static Matrix4f proj(int slot) {
        return PROJ[slot];
    }

    /**
     * How a slot's depth buffer is oriented: 1 for forward-Z, 2 for reverse-Z. A forced mode set
     * during this frame's poll wins; otherwise it is judged by the sign of the projection's m22.
     */
    public static int mode(int slot) {
        if (forced[slot] != 0) {
            return forced[slot];
        }
        // A negative m22 is taken as forward-Z (1), anything else as reverse-Z (2), including an
        // identity matrix from a slot that was never polled.
        return PROJ[slot].m22() < 0.0f ? 1 : 2;
    }

    /** Overrides mode() for the slot until the next poll(). */
    static void setForcedMode(int slot, int nativeMode) {
        forced[slot] = nativeMode;
    }

    private LodDepth() {
    }
}
