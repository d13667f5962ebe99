package mobius.dyclouds.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mobius.dyclouds.config.ScenicSkies;
import mobius.dyclouds.config.ShapeType;
import mobius.dyclouds.config.WeatherState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules the cloud field rests on: CloudNoise's gates and stuck shift, and ScenicSkies' scenes. */
class CloudRulesTest {
    // A legacy (morph 0) cumulus layer, as writeLayer packs it
    private static final float[] CUMULUS = {180, 160, 0.31f, 40, 2.2f, 4.5f, 3.5f, 1, 0.35f, 1, 0, 0.15f};

    /**
     * CloudNoise keeps region, scenic and stuck state in statics; clearing them after each test
     * keeps tests independent of order.
     */
    @AfterEach
    void openSky() {
        CloudNoise.setRegion(0, null, null);
        CloudNoise.setScenic(false, 0, 0, null, null, 0);
        CloudNoise.setStuck(null, 0, 0, 0);
    }

    @Test
    void regionGateShowsALayerOnlyWhereTheWeatherPotentialLiesInItsBand() {
        CloudNoise.setRegion(0, null, null);
        float[] open = new float[400];
        // Reference field with no region gate, sampled over a wide diagonal spread.
        for (int i = 0; i < open.length; i++) open[i] = CloudNoise.layerFieldC(CUMULUS, 0, i * 97f, i * 53f);
        // An open band (-9..9) gates nothing either.
        CloudNoise.setRegion(500, null, null);
        for (int i = 0; i < open.length; i++) assertEquals(open[i], CloudNoise.layerFieldC(CUMULUS, 0, i * 97f, i * 53f));

        // Only the band from 0 to 9 of the weather potential shows the layer.
        CloudNoise.setRegion(500, new float[]{0f}, new float[]{9f});
        int inside = 0, outside = 0;
        for (int i = 0; i < open.length; i++) {
            float x = i * 97f, z = i * 53f, p = CloudNoise.weatherPotential(x, z);
            // Points with potential within 0.1 of 0 are left unchecked; only clear insides and
            // outsides are judged.
            if (p > 0.1f) {
                inside++;
                assertEquals(open[i], CloudNoise.layerFieldC(CUMULUS, 0, x, z));
            } else if (p < -0.1f) {
                outside++;
                // -1 marks a gated-out column, and no height through the layer then has cloud.
                assertEquals(-1f, CloudNoise.layerFieldC(CUMULUS, 0, x, z));
                for (float y = 170; y < 240; y += 2) assertFalse(CloudNoise.layerCloud(CUMULUS, 0, x, y, z));
            }
        }
        // Both sides must be hit often enough for the checks above to count.
        assertTrue(inside > 20 && outside > 20, inside + " / " + outside);
    }

    @Test
    void scenicPlacementsAddAndCarveTheirLayerOnly() {
        // Base weights per layer: layer 0 is 0 and layer 1 is 1.
        float[] base = {0f, 1f};
        // A blob of layer 0 at (1000, 0) from the anchor (200, 200), and a clearing of layer 1 around the anchor
        float[] place = {
            ScenicSkies.KIND_BLOB, 0, 1000, 0, 300, 600, 0, 1,
            ScenicSkies.KIND_CLEAR, 1, 0, 0, 300, 600, 0, 1};
        float open0 = CloudNoise.layerFieldC(CUMULUS, 0, 1200, 200);
        // Two copies of the 12-float layer, so layer 1 starts at offset 12.
        float[] twoLayers = new float[24];
        System.arraycopy(CUMULUS, 0, twoLayers, 0, 12);
        System.arraycopy(CUMULUS, 0, twoLayers, 12, 12);
        // Both open values are taken before setScenic, from the unplaced field.
        float open1 = CloudNoise.layerFieldC(twoLayers, 12, 1200, 200);
        float open1AtAnchor = CloudNoise.layerFieldC(twoLayers, 12, 250, 150);
        CloudNoise.setScenic(true, 200, 200, base, place, 2);
        // Inside the blob the gate is full; far from it layer 0 keeps its base weight 0.
        assertEquals(open0, CloudNoise.layerFieldC(twoLayers, 0, 1200, 200));
        assertEquals(-1f, CloudNoise.layerFieldC(twoLayers, 0, 200 - 1000, 200));
        // Layer 1 keeps its base weight away from the clearing and is carved out inside it.
        assertEquals(open1, CloudNoise.layerFieldC(twoLayers, 12, 1200, 200));
        assertEquals(-1f, CloudNoise.layerFieldC(twoLayers, 12, 250, 150));
        // A placement past the count is ignored.
        CloudNoise.setScenic(true, 200, 200, base, place, 1);
        assertEquals(open1AtAnchor, CloudNoise.layerFieldC(twoLayers, 12, 250, 150));
    }

    @Test
    void aStuckCloudShowsTheFieldShiftedByItsWarpAndEvaporates() {
        // World x, z, radius, warp x, warp z, shift scale, evaporation, -; the wind is (100, -50).
        float[] stuck = {500, 300, 120, 40, -30, 1, 0, 0};
        // Count 1 turns the stuck cloud on. The loop switches to count 0 to read the unshifted
        // field, then back to 1.
        CloudNoise.setStuck(stuck, 1, 100, -50);
        int cloud = 0;
        for (float x = 300; x < 500; x += 7) {
            for (float z = 250; z < 450; z += 7) {
                for (float y = 176; y < 240; y += 3) {
                    // Tests the wind-moved point against the centre plus warp, (500 + 40, 300 -
                    // 30) = (540, 270); x 440, z 320 lands on it exactly.
                    boolean in = Math.hypot(x + 100 - 540, z - 50 - 270) < 120;
                    boolean got = CloudNoise.layerCloud(CUMULUS, 0, x, y, z);
                    CloudNoise.setStuck(stuck, 0, 100, -50);
                    // Inside the cloud's radius, the field as it stands 40, -30 away; outside, unmoved.
                    boolean expected = in ? CloudNoise.layerCloud(CUMULUS, 0, x + 40, y, z - 30)
                            : CloudNoise.layerCloud(CUMULUS, 0, x, y, z);
                    CloudNoise.setStuck(stuck, 1, 100, -50);
                    assertEquals(expected, got, x + " " + y + " " + z);
                    if (got && in) cloud++;
                }
            }
        }
        // Demands real cloud inside the radius, so the shift is not checked on empty air alone.
        assertTrue(cloud > 50, "cloud held inside the radius");
        // Evaporating, it thins away.
        stuck[6] = 1;
        for (float x = 340; x < 500; x += 7) {
            // z 270 runs along the cloud's centre line.
            for (float y = 176; y < 240; y += 3) assertFalse(CloudNoise.layerCloud(CUMULUS, 0, x, y, 270));
        }
    }

    @Test
    void scenesChangeByCellAndState() {
        long v = ScenicSkies.variant(WeatherState.SUNNY, 10, 10);
        // 511 and 300 fall in the same 512-block cell as (10, 10). 513 and -10 fall in
        // neighbouring cells, and a different state changes the variant too.
        assertEquals(v, ScenicSkies.variant(WeatherState.SUNNY, 511, 300));
        assertNotEquals(v, ScenicSkies.variant(WeatherState.SUNNY, 513, 10));
        assertNotEquals(v, ScenicSkies.variant(WeatherState.SUNNY, -10, 10));
        assertNotEquals(v, ScenicSkies.variant(WeatherState.RAIN, 10, 10));
    }

    @Test
    void placementsWithoutASlotAreDroppedAndTheRestPacked() {
        // FAIR_CLOUDY's first scene: altocumulus and stratocumulus fronts, then a cumulus field and front
        long v = variantFor(WeatherState.FAIR_CLOUDY, 0);
        float[] base = new float[6], place = new float[ScenicSkies.MAX_PLACE * ScenicSkies.PLACE_FLOATS];
        // One slot, cumulus; -1 means no wall slot, as the wall test shows.
        int n = ScenicSkies.compose(WeatherState.FAIR_CLOUDY, v, new ShapeType[]{ShapeType.CUMULUS}, 1, -1, false, base, place);
        // The fronts whose layer types have no slot are dropped, leaving the cumulus field and
        // front.
        assertEquals(2, n);
        assertEquals(ScenicSkies.KIND_FIELD, place[0]);
        assertEquals(ScenicSkies.KIND_FRONT, place[8]);
        // Both kept placements point at slot 0.
        assertEquals(0f, place[1]);
        assertEquals(0f, place[9]);
        // Offset 15 is the last float of the second placement.
        assertEquals(-1.8f, place[15]);
        assertEquals(0f, base[0]);
        assertEquals(1f, base[1]);
        // Offset 16 starts a third placement, which must stay at the array's initial 0.
        assertEquals(0f, place[16], "nothing written past the count");

        // Realistic mode places the same masses six times as far.
        float edge = place[12], cell = place[4];
        ScenicSkies.compose(WeatherState.FAIR_CLOUDY, v, new ShapeType[]{ShapeType.CUMULUS}, 1, -1, true, base, place);
        assertEquals(edge * 6, place[12], 1e-3f);
        assertEquals(cell * 6, place[4], 1e-3f);
    }

    @Test
    void thunderheadsGoToTheWallSlotWhenTheSceneAndTheCallerHaveOne() {
        ShapeType[] slots = {ShapeType.CUMULUS, ShapeType.CUMULONIMBUS};
        float[] base = new float[6], place = new float[ScenicSkies.MAX_PLACE * ScenicSkies.PLACE_FLOATS];
        // EXTREMELY_SUNNY's second scene: two thunderheads, with a wall
        long v = variantFor(WeatherState.EXTREMELY_SUNNY, 1);
        assertTrue(ScenicSkies.usesWall(WeatherState.EXTREMELY_SUNNY, v));
        // Wall slot 2 is given, so both thunderheads land in it.
        assertEquals(2, ScenicSkies.compose(WeatherState.EXTREMELY_SUNNY, v, slots, 2, 2, false, base, place));
        assertEquals(2f, place[1]);
        assertEquals(2f, place[9]);
        assertEquals(0f, base[2]);
        assertEquals(0f, base[1]);
        // Without a wall slot they use the cumulonimbus layer.
        ScenicSkies.compose(WeatherState.EXTREMELY_SUNNY, v, slots, 2, -1, false, base, place);
        assertEquals(1f, place[1]);
        assertEquals(1f, place[9]);
        // The empty scene has no wall and places nothing.
        long empty = variantFor(WeatherState.EXTREMELY_SUNNY, 0);
        assertFalse(ScenicSkies.usesWall(WeatherState.EXTREMELY_SUNNY, empty));
        assertEquals(0, ScenicSkies.compose(WeatherState.EXTREMELY_SUNNY, empty, slots, 2, 2, false, base, place));
        assertEquals(1f, base[2]);
    }

    /** A variant of some 512-block cell that picks the stage's scene number id. */
    private static long variantFor(WeatherState st, int id) {
        // Walks 512-block cells east from the origin; it never returns if the stage never picks
        // that scene.
        for (int cell = 0; ; cell++) {
            long v = ScenicSkies.variant(st, cell * 512.0, 0);
            if (ScenicSkies.sceneId(st, v) == id) return v;
        }
    }
}
