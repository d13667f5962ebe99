package mobius.dyclouds.client.render;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import mobius.dyclouds.config.DynamicCloudsConfig;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * "Clouds can get stuck": follows low cloud masses near the camera that the wind drives into a
 * slope steeper than terrainMaxLiftAngle. Such a cloud stops where it met the slope while the wind
 * goes on, and is freed, drifting on from there, when the wind turns away from the slope; with
 * releaseStuckClouds, after a random 2 to 10 minutes it floats over (if the way clears at 70
 * degrees or less) or evaporates in place.
 * <p>
 * Each cloud gives CloudNoise.stuckSample up to two entries of 8 floats, [x, z, radius, warpX,
 * warpZ, shift scale, evaporation, unused], each a hard circle around (x + warp) in world space
 * whose points sample the cloud field shifted by warp * scale: one shows the cloud's own mass
 * (held back by the wind's drift since it stopped), the other evaporates the copy that the plain
 * field would still carry on with the wind. Needs "Flow over/around terrain", since the chunks
 * over the heightfield are re-meshed only then.
 */
public final class StuckClouds {
    private static final int MAX_CLOUDS = 8;
    /** Floats per entry and entries per cloud. */
    private static final int ENTRY = 8;
    private static final float SCAN_RADIUS = 384f;
    private static final float STEP = 16f;
    private static final float MAX_MASS_RADIUS = 192f;
    /** How far ahead of a stuck cloud the slope is looked for, and the shortest run a climb is measured over. */
    private static final float LOOKAHEAD = 64f;
    private static final float MIN_RUN = 8f;
    private static final float RELEASE_ANGLE = 70f;
    private static final float EVAPORATE_SECONDS = 40f;
    private static final float DROP_DISTANCE = 1536f;
    /** The low layers are searched again each time the wind has carried them this far. */
    private static final double SCAN_DRIFT = 4;

    /**
     * At most two entries per cloud and MAX_CLOUDS clouds: 8 * 2 * 8 = 128 floats.
     */
    private static final float[] data = new float[MAX_CLOUDS * 2 * ENTRY];
    private static final List<Cloud> clouds = new ArrayList<>();
    private static final Random random = new Random();
    private static int count;
    private static long lastNanos;
    private static double lastWindX, lastWindZ, dirX, dirZ, scanX, scanZ;
    private static boolean windMoving;

    /** One followed cloud mass. */
    private static final class Cloud {
        /** Centre of the mass in cloud space, and its radius. */
        float cx, cz, radius;
        /** Base of its layer, and where it met the slope, from the centre. */
        float base, leadX, leadZ;
        /** Wind offset when it stopped; the drift held back since then (frozen once freed). */
        double w0x, w0z, heldX, heldZ;
        boolean stuck = true;
        double releaseIn;
        float evap;
    }

    private StuckClouds() {}

    public static void update(ClientLevel level, double camX, double camZ, double windX, double windZ,
            float[] layerData, int layerCount, boolean paused) {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        // Turning off either option, or having no level, forgets every cloud. lastNanos = 0 then
        // gives the next frame dt 0 and no wind direction.
        if (!cfg.stuckClouds || !cfg.terrainInteraction || level == null) {
            clouds.clear();
            count = 0;
            lastNanos = 0;
            return;
        }
        long now = System.nanoTime();
        // dt is 0 on the first frame and while paused. It is capped at one second, so a stall
        // advances the timers by at most that.
        double dt = lastNanos == 0 || paused ? 0 : Math.min(1.0, (now - lastNanos) / 1e9);
        double mx = windX - lastWindX, mz = windZ - lastWindZ, m = Math.hypot(mx, mz);
        // The drift between two frames gives the wind's direction; a jump (a new world) does not.
        windMoving = lastNanos != 0 && m > 1e-6 && m < 64;
        if (windMoving) {
            dirX = mx / m;
            dirZ = mz / m;
        }
        lastNanos = now;
        lastWindX = windX;
        lastWindZ = windZ;
        if (!paused) {
            follow(level, camX, camZ, windX, windZ, dt, cfg);
            // A scan runs only after the wind has drifted SCAN_DRIFT since the last scan, and only
            // while a slot is free.
            if (windMoving && Math.hypot(windX - scanX, windZ - scanZ) >= SCAN_DRIFT && clouds.size() < MAX_CLOUDS) {
                scanX = windX;
                scanZ = windZ;
                scan(level, camX, camZ, windX, windZ, layerData, layerCount, cfg);
            }
        }
        // Entries are rebuilt from scratch each frame, at most 2 * MAX_CLOUDS of them.
        count = 0;
        for (Cloud c : clouds) {
            float nx = c.cx + (float) windX, nz = c.cz + (float) windZ;
            float hx = (float) c.heldX, hz = (float) c.heldZ;
            // The circle sits at (nx - 2h) + h = nx - h, where the cloud stopped, and is sampled
            // with shift h. It is skipped once fully evaporated.
            if (c.evap < 1f) put(nx - 2 * hx, nz - 2 * hz, c.radius, hx, hz, 1f, c.evap);
            // The copy the wind carries on: evaporated, its circle kept clear of the held one.
            float ghost = Math.min(c.radius, (float) Math.hypot(hx, hz) - c.radius);
            // Example: radius 48 and held drift 64 give a ghost of 16; below 48 blocks of drift
            // nothing is put. Fully evaporated, the copy is cleared over the whole radius.
            if (ghost > 0 || c.evap >= 1f) put(nx, nz, c.evap >= 1f ? c.radius : ghost, 0f, 0f, 0f, 1f);
        }
    }

    private static void put(float x, float z, float r, float warpX, float warpZ, float scale, float evap) {
        // Nothing is bounds-checked here. Scan adds clouds only while fewer than MAX_CLOUDS, and
        // update puts at most two entries per cloud.
        int o = count++ * ENTRY;
        data[o] = x;
        data[o + 1] = z;
        data[o + 2] = r;
        data[o + 3] = warpX;
        data[o + 4] = warpZ;
        data[o + 5] = scale;
        data[o + 6] = evap;
        data[o + 7] = 0f;
    }

    /** Holds stuck clouds, frees them when the way along the wind opens, runs their release timers. */
    private static void follow(ClientLevel level, double camX, double camZ, double windX, double windZ,
            double dt, DynamicCloudsConfig cfg) {
        for (Iterator<Cloud> it = clouds.iterator(); it.hasNext(); ) {
            Cloud c = it.next();
            if (c.stuck) {
                // The held drift grows with the wind only while stuck. Once freed it stays fixed,
                // so the mass drifts on from where it was.
                c.heldX = windX - c.w0x;
                c.heldZ = windZ - c.w0z;
                // The contact point in world space as it was when the cloud stopped: centre plus
                // the wind at stop time plus the lead.
                float lx = c.cx + (float) c.w0x + c.leadX, lz = c.cz + (float) c.w0z + c.leadZ;
                // Freed as soon as the moving wind no longer points into a too-steep slope.
                if (windMoving && !blocked(level, lx, lz, c.base, LOOKAHEAD, cfg.terrainMaxLiftAngle)) {
                    c.stuck = false;
                } else if (cfg.releaseStuckClouds && c.evap == 0f && (c.releaseIn -= dt) <= 0) {
                    if (!blocked(level, lx, lz, c.base, LOOKAHEAD, RELEASE_ANGLE)) c.stuck = false;
                    else c.evap = 1e-4f;
                }
                if (c.evap > 0f) c.evap = Math.min(1f, c.evap + (float) (dt / EVAPORATE_SECONDS));
            }
            double nx = c.cx + windX - camX, nz = c.cz + windZ - camZ;
            // Removed only when both the carried copy and the held mass are more than
            // DROP_DISTANCE from the camera.
            if (Math.hypot(nx, nz) > DROP_DISTANCE && Math.hypot(nx - c.heldX, nz - c.heldZ) > DROP_DISTANCE) {
                it.remove();
            }
        }
    }

    /** Finds cloud masses of the low legacy layers that touch a slope too steep to climb. */
    private static void scan(ClientLevel level, double camX, double camZ, double windX, double windZ,
            float[] layerData, int layerCount, DynamicCloudsConfig cfg) {
        // 2 * 384 / 16 + 1 = 49 points per side, from the camera's snapped grid point out to 384
        // blocks each way.
        int n = (int) (2 * SCAN_RADIUS / STEP) + 1;
        float x0 = (float) (Math.floor(camX / STEP) * STEP) - SCAN_RADIUS;
        float z0 = (float) (Math.floor(camZ / STEP) * STEP) - SCAN_RADIUS;
        for (int l = 0; l < layerCount; l++) {
            // Each layer takes 12 floats: offset 0 is the base and offset 10 the morph.
            int o = l * 12;
            if (Math.round(layerData[o + 10]) != 0) continue; // the stuck shift applies to morph 0 only
            float base = layerData[o];
            boolean[] cloudy = new boolean[n * n];
            for (int j = 0; j < n; j++) {
                for (int i = 0; i < n; i++) {
                    float wx = x0 + i * STEP, wz = z0 + j * STEP;
                    // The field is sampled in cloud space (world minus wind). Points inside a
                    // followed cloud are skipped, so a mass is not taken twice.
                    cloudy[j * n + i] = !covered(wx, wz, windX, windZ)
                            && CloudNoise.layerFieldC(layerData, o, wx - (float) windX, wz - (float) windZ) > 0f;
                }
            }
            for (int k = 0; k < n * n && clouds.size() < MAX_CLOUDS; k++) {
                float px = x0 + (k % n) * STEP, pz = z0 + (k / n) * STEP;
                // Only cloudy points with a too-steep slope within one STEP seed a mass.
                if (!cloudy[k] || !blocked(level, px, pz, base, STEP, cfg.terrainMaxLiftAngle)) continue;
                Cloud c = mass(cloudy, n, k, x0, z0);
                // A rejected wide mass has already been cleared from the grid, so its cells are
                // not tried again in this scan.
                if (c == null) continue;
                c.base = base;
                c.leadX = px - c.cx;
                c.leadZ = pz - c.cz;
                // Stored in cloud space, so adding the current wind gives the world position.
                c.cx -= (float) windX;
                c.cz -= (float) windZ;
                c.w0x = windX;
                c.w0z = windZ;
                // 120 s plus up to 480 s, between 2 and 10 minutes.
                c.releaseIn = 120 + random.nextDouble() * 480;
                clouds.add(c);
            }
        }
    }

    /** The connected cloudy cells around cell k, cleared from the grid; null for a mass too wide. */
    private static Cloud mass(boolean[] cloudy, int n, int k, float x0, float z0) {
        // Breadth-first fill over the four neighbours. Cells are cleared as they are queued, so
        // none is taken twice.
        List<Integer> cells = new ArrayList<>();
        cells.add(k);
        cloudy[k] = false;
        boolean tooWide = false;
        double sx = 0, sz = 0;
        for (int q = 0; q < cells.size(); q++) {
            int c = cells.get(q), i = c % n, j = c / n;
            sx += i;
            sz += j;
            // Too wide if any cell lies more than 2 * 192 = 384 blocks from the seed. The fill
            // still runs on so that the whole mass is cleared.
            if (Math.hypot(i - k % n, j - k / n) * STEP > 2 * MAX_MASS_RADIUS) tooWide = true;
            int[] next = {i > 0 ? c - 1 : -1, i < n - 1 ? c + 1 : -1, j > 0 ? c - n : -1, j < n - 1 ? c + n : -1};
            for (int m : next) {
                if (m >= 0 && cloudy[m]) {
                    cloudy[m] = false;
                    cells.add(m);
                }
            }
        }
        if (tooWide) return null;
        Cloud cl = new Cloud();
        float ci = (float) (sx / cells.size()), cj = (float) (sz / cells.size());
        for (int c : cells) cl.radius = Math.max(cl.radius, (float) Math.hypot(c % n - ci, c / n - cj) * STEP);
        // One STEP is added so the circle covers the outermost cells and not just their centres.
        cl.radius += STEP;
        cl.cx = x0 + ci * STEP;
        cl.cz = z0 + cj * STEP;
        return cl;
    }

    /** Whether a point already belongs to a followed cloud (held or evaporated copy). */
    private static boolean covered(float wx, float wz, double windX, double windZ) {
        for (Cloud c : clouds) {
            double nx = c.cx + windX, nz = c.cz + windZ;
            // The second test is the held circle, centred at the carried position minus the held
            // drift.
            if (Math.hypot(wx - nx, wz - nz) < c.radius
                    || Math.hypot(wx - nx + c.heldX, wz - nz + c.heldZ) < c.radius) return true;
        }
        return false;
    }

    /**
     * Whether the terrain ahead along the wind, from a cloud at (x, z) with its base at base,
     * rises above the base within reach blocks and climbs more steeply than maxAngle from where it meets
     * the base (measured over at least MIN_RUN blocks). A point already inside the terrain is not.
     */
    static boolean blocked(ClientLevel level, float x, float z, float base, float reach, float maxAngle) {
        double tan = Math.tan(Math.toRadians(maxAngle));
        float foot = -1f, prevH = TerrainHeightField.height(level, (int) Math.floor(x), (int) Math.floor(z));
        if (prevH >= base) return false; // inside the terrain: carved away, no face of its own there
        // Steps of 2 blocks along the last known wind direction. The walk runs LOOKAHEAD past
        // reach, so a slope met near reach still has MIN_RUN to be measured over.
        for (float d = 2f; d <= reach + LOOKAHEAD; d += 2f) {
            float h = TerrainHeightField.height(level, (int) Math.floor(x + dirX * d), (int) Math.floor(z + dirZ * d));
            if (foot < 0f) {
                if (h < base) {
                    prevH = h;
                    // The terrain stays below the base through all of reach, so nothing is met.
                    if (d > reach) return false;
                    continue;
                }
                // The foot is interpolated between the last two samples. For example, prev 60, h
                // 66, base 62 at d 10 gives foot 10 - 8/6 ≈ 8.67.
                foot = d - 2f * (h - base) / Math.max(1e-3f, h - prevH);
            }
            // At 70 degrees tan ≈ 2.75, so over 8 blocks of run a rise of more than about 22
            // blocks blocks.
            if (d - foot >= MIN_RUN && (h - base) > (d - foot) * tan) return true;
        }
        return false;
    }

    /**
     * The same array is overwritten by every update; only the first count() entries are valid.
     */
    public static float[] uniformData() {
        return data;
    }

    public static int count() {
        return count;
    }
}
