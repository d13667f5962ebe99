package mobius.dyclouds.client.render;

import mobius.dyclouds.realweather.SatelliteClouds;

/**
 * The newest {@link SatelliteClouds.Field} as a GL R32F texture (row 0 = north), re-uploaded
 * when the field's version changes; the mesher samples it around {@link #originX()}/{@link #originZ()}.
 */
public final class SatelliteTexture {
    private static int tex = -1;
    private static long version = -1;
    private static boolean ready;
    private static double originX, originZ;

    private SatelliteTexture() {}

    /** Uploads the newest field when its version changed; not ready while there is none. */
    public static void update() {
        SatelliteClouds.Field f = SatelliteClouds.latest();
        if (f == null) {
            // The old texture, version and origin are kept, so a field that returns with the same
            // version is still uploaded again.
            ready = false;
            return;
        }
        // When ready is false, the field is uploaded even at an unchanged version.
        if (f.version() == version && ready) return;
        // Passing the old id refills that texture; -1 makes a new one.
        tex = TerrainHeightField.uploadR32F(tex, f.res(), f.coverage());
        version = f.version();
        originX = f.centerWorldX();
        originZ = f.centerWorldZ();
        ready = true;
    }

    public static boolean ready() {
        return ready;
    }

    public static int texId() {
        return tex;
    }

    /** World X of the field's centre. */
    public static double originX() {
        return originX;
    }

    /** World Z of the field's centre. */
    public static double originZ() {
        return originZ;
    }

    public static long version() {
        return version;
    }
}
