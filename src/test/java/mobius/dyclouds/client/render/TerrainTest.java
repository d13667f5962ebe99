package mobius.dyclouds.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import mobius.dyclouds.client.render.vk.VkCloudDispatch;
import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.platform.Platform;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TerrainTest {
    /** A legacy (morph 0) cumulus layer with its base at y 100, below the stand-in mountain's top. */
    private static final float[] LOW_CUMULUS = {100, 160, 0.31f, 40, 2.2f, 4.5f, 3.5f, 1, 0.35f, 1, 0, 0.15f};
    private static DynamicCloudsConfig cfg;

    @BeforeAll
    static void config() throws Exception {
        Path dir = Files.createTempDirectory("terrain-test");
        // The config comes from a temp directory, so no settings outside the test reach it.
        Platform.install(new Platform() {
            @Override
            public Path configDir() {
                return dir;
            }
        });
        // Platform is installed first, so get finds its config under the temp directory.
        cfg = DynamicCloudsConfig.get();
        // No region gate and evolution time 0 keep the field fixed for every test.
        CloudNoise.setRegion(0, null, null);
        CloudNoise.setEvoTime(0);
    }

    /** The lowest cell centre among the faces over x < 160, or infinity for none. */
    private static float lowestCellWest(ByteBuffer faces) {
        float low = Float.POSITIVE_INFINITY;
        // Faces are 32 bytes apart; offsets 0 and 4 hold x and y, and +1 moves each to the cell
        // centre.
        for (int f = 0; f < faces.remaining() / 32; f++) {
            if (faces.getFloat(f * 32) + 1 < 160) low = Math.min(low, faces.getFloat(f * 32 + 4) + 1);
        }
        return low;
    }

    @Test
    void meshedCloudCellsInsideTheTerrainAreCarvedOut() {
        // A band through the low cumulus over a 2 x 2 heightfield of 64-block cells from (128, 128): a
        // ridge at y 125 on the west half, flat ground at y 60 on the east; margin 4, full strength, no wind.
        VkCloudDispatch.Band band = new VkCloudDispatch.Band(64, 30, 64, 128f, 96f, 128f, 2f);
        float[] terrain = {128, 128, 64, 2, 4, 1, 0, 0};
        float[] heights = {125, 60, 125, 60};
        ByteBuffer free = VkCloudDispatch.mesh(List.of(band), LOW_CUMULUS, 1, null, null, true, 1 << 20);
        // Same band and layer twice, without and with terrain, so only the heightfield differs.
        ByteBuffer carved = VkCloudDispatch.mesh(List.of(band), LOW_CUMULUS, 1, terrain, heights, true, 1 << 20);
        assertTrue(lowestCellWest(free) < 125, "cloud inside the ridge without terrain");
        // Ridge 125 plus margin 4 gives 129.
        assertTrue(lowestCellWest(carved) >= 129, "no cloud cell below the ridge plus its margin");
        // Infinity would mean the whole west column was carved away.
        assertTrue(lowestCellWest(carved) < Float.POSITIVE_INFINITY, "the cloud above it stays");
    }

    @Test
    void heightFieldReadsTheLevelAndFollowsTheCamera() {
        ClientLevel level = new ClientLevel();
        TerrainHeightField.updateData(level, ClientLevel.MOUNTAIN_X, ClientLevel.MOUNTAIN_Z);
        float[] h = TerrainHeightField.data();
        int res = TerrainHeightField.res(), peak = 0;
        // Rows hold res cells, so peak % res is the column and peak / res the row.
        for (int k = 1; k < h.length; k++) if (h[k] > h[peak]) peak = k;
        int px = (int) (TerrainHeightField.originX() + (peak % res + 0.5f) * TerrainHeightField.cell());
        int pz = (int) (TerrainHeightField.originZ() + (peak / res + 0.5f) * TerrainHeightField.cell());
        // The highest cell is the mountain's peak, at the level's own height there.
        assertTrue(Math.hypot(px - ClientLevel.MOUNTAIN_X, pz - ClientLevel.MOUNTAIN_Z) < 2 * TerrainHeightField.cell());
        assertEquals(level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) ClientLevel.MOUNTAIN_X,
                (int) ClientLevel.MOUNTAIN_Z), h[peak], 3f);

        // A short move keeps the field; a long one re-centres it on the camera and bumps the version.
        float ox = TerrainHeightField.originX();
        int v = TerrainHeightField.version();
        TerrainHeightField.updateData(level, ClientLevel.MOUNTAIN_X + 100, ClientLevel.MOUNTAIN_Z);
        assertEquals(ox, TerrainHeightField.originX());
        assertEquals(v, TerrainHeightField.version());
        TerrainHeightField.updateData(level, ClientLevel.MOUNTAIN_X + 300, ClientLevel.MOUNTAIN_Z);
        float span = TerrainHeightField.cell() * res;
        // Origin plus half the span is the field's centre, which must be within one cell of the
        // camera.
        assertEquals(ClientLevel.MOUNTAIN_X + 300, TerrainHeightField.originX() + span / 2, TerrainHeightField.cell());
        // A re-centre bumps the version exactly once.
        assertEquals(v + 1, TerrainHeightField.version());
    }

    /** Drives the wind north toward the mountain in steps of 4 blocks; gives the wind's z at the end. */
    private static double windNorth(ClientLevel level, double wz, int steps) {
        for (int i = 0; i < steps; i++) {
            // North is negative z.
            wz -= 4;
            StuckClouds.update(level, 0, 0, 0, wz, LOW_CUMULUS, 1, false);
        }
        return wz;
    }

    @Test
    void cloudsStickAtSteepSlopesUntilTheWindTurns() {
        ClientLevel level = new ClientLevel();
        cfg.terrainInteraction = true;
        cfg.stuckClouds = true;
        // With no release, a stuck cloud stays until the wind turns.
        cfg.releaseStuckClouds = false;
        // The mountain is steeper than 85 degrees nowhere: no cloud stops.
        cfg.terrainMaxLiftAngle = 85;
        // 200 steps of 4 move the wind 800 blocks.
        double wz = windNorth(level, 0, 200);
        assertEquals(0, StuckClouds.count());

        cfg.terrainMaxLiftAngle = 40;
        // One step at a time, stopping at the first stuck cloud, so its place is read just after
        // it sticks.
        for (int i = 0; i < 200 && StuckClouds.count() == 0; i++) wz = windNorth(level, wz, 1);
        assertTrue(StuckClouds.count() > 0);
        // The asserts below read this same array after more updates, so it must be updated in
        // place.
        float[] d = StuckClouds.uniformData();
        // Centre as floats 0 and 3 summed for x, and 1 and 4 for z.
        float cx = d[0] + d[3], cz = d[1] + d[4];
        // While the wind goes on, the cloud stays where it met the slope.
        wz = windNorth(level, wz, 20);
        assertEquals(cx, d[0] + d[3], 1e-3f);
        assertEquals(cz, d[1] + d[4], 1e-3f);
        // The wind turns south: the cloud drifts with it again.
        for (int i = 0; i < 10; i++) StuckClouds.update(level, 0, 0, 0, wz += 4, LOW_CUMULUS, 1, false);
        float movedFrom = d[1] + d[4];
        StuckClouds.update(level, 0, 0, 0, wz += 4, LOW_CUMULUS, 1, false);
        assertEquals(movedFrom + 4, d[1] + d[4], 1e-3f);

        cfg.stuckClouds = false;
        // With stuckClouds off, one update clears every stuck cloud.
        StuckClouds.update(level, 0, 0, 0, wz, LOW_CUMULUS, 1, false);
        assertEquals(0, StuckClouds.count());
    }
}
