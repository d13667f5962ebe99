package mobius.dyclouds.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.main.GameHarness;

/**
 * The settings screens as the loaders' mod lists open them (the launcher's {@code config}), driven
 * with typed clicks and drags in the 854 x 480 window.
 */
class ConfigScreensTest {
    /**
     * A fresh directory for each test, so there is no saved config unless the test writes one.
     */
    @TempDir
    Path dir;

    /** A field of the game's live DynamicCloudsConfig. */
    static Object cfg(GameHarness game, String field) throws Exception {
        Class<?> c = game.classLoader().loadClass("mobius.dyclouds.config.DynamicCloudsConfig");
        // get() gives the live instance, so each call sees the value as it is now.
        return c.getField(field).get(c.getMethod("get").invoke(null));
    }

    /** The messages of the open screen's widgets. */
    static List<String> labels(GameHarness game) throws Exception {
        Object mc = game.classLoader().loadClass("net.minecraft.client.Minecraft").getMethod("getInstance").invoke(null);
        Object screen = mc.getClass().getField("screen").get(mc);
        List<String> out = new ArrayList<>();
        // Widgets in the screen's children order.
        for (Object w : (List<?>) screen.getClass().getMethod("children").invoke(screen)) {
            out.add(w.getClass().getMethod("getMessage").invoke(w).toString());
        }
        return out;
    }

    private String saved() throws Exception {
        return Files.readString(dir.resolve("config/dynamic-clouds.json"));
    }

    @Test
    void vanillaScreenWithoutYaclEditsTheConfigAndDoneSavesIt() throws Exception {
        // A file that does not parse is read as the defaults and left as it is until Done saves.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/dynamic-clouds.json"), "{\"cloudDistanceChunks\": 64,");
        try (GameHarness game = GameHarness.start("fabric", List.of(), "opengl", true, dir)) {
            game.run("frames 1");
            // 1024 is the default, because the truncated file does not parse.
            assertEquals(1024, cfg(game, "cloudDistanceChunks"));
            // Loading leaves the unparsed file untouched.
            assertEquals("{\"cloudDistanceChunks\": 64,", saved());
            assertTrue(game.run("config").contains("opened mobius.dyclouds.gui.VanillaConfigScreen"));
            // Two columns (x 273 and 431, 150 wide) of rows 22 apart from y 52; tabs 70 wide from x 217.
            // Real Life weather (left column, sixth row) is greyed out while Realistic mode is off.
            assertTrue(game.run("click 348 172").contains("not handled"));
            // Realistic mode (right column, first row) goes on first, so the next click on Real
            // Life weather is handled; the drag past the end sets distance to its maximum of 4096.
            game.run("click 506 62", "click 348 172", "drag 300 106 9999 106");
            assertEquals(true, cfg(game, "realisticMode"));
            assertEquals(true, cfg(game, "realLifeWeather"));
            assertEquals(4096, cfg(game, "cloudDistanceChunks"));
            // The Sky tab: its weather mode cycle forces the weather-driven sky on.
            game.run("click 320 38", "click 348 62", "click 506 62");
            assertEquals("EXTREMELY_SUNNY", cfg(game, "weatherMode").toString());
            assertEquals(true, cfg(game, "weatherEnabled"));
            // Back on General, Realistic mode off clears Real Life weather and greys it out again.
            game.run("click 250 38", "click 506 62");
            assertEquals(false, cfg(game, "realLifeWeather"));
            assertTrue(game.run("click 348 172").contains("not handled"));
            // Done at the bottom centre closes the screen and writes the file.
            assertTrue(game.run("click 427 463").contains("screen: none"));
            assertTrue(saved().contains("\"weatherMode\": \"EXTREMELY_SUNNY\""), saved());
        }
        // A second start reads the saved file, so the values must survive a restart.
        try (GameHarness game = GameHarness.start("fabric", List.of(), "opengl", true, dir)) {
            assertEquals(4096, cfg(game, "cloudDistanceChunks"));
            assertEquals(false, cfg(game, "realisticMode"));
            assertEquals("EXTREMELY_SUNNY", cfg(game, "weatherMode").toString());
        }
    }

    @Test
    void yaclScreenAppliesChangesOnSave() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/dynamic-clouds.json"),
                "{\"typeEnabled\": [false, false], \"normalVoxelScale\": [12, 1, 1, 1, 1, 1, 1]}");
        try (GameHarness game = GameHarness.start("fabric", List.of("yacl"), "opengl", true, dir)) {
            assertTrue(game.run("config").contains("opened dev.isxander.yacl3.gui.YACLScreen"));
            // Rows of 22 pixels from y 48: Realistic mode is row 1, Real Life weather row 5, Weather-driven
            // sky row 7, Weather mode row 8. Real Life weather is greyed out until Realistic mode is on.
            game.run("click 100 168", "click 100 80", "click 100 168", "click 100 212", "click 100 234");
            // The YACL screen holds changes until Save, so the live config is unchanged here.
            assertEquals(false, cfg(game, "realisticMode"));
            game.run("click 427 464");
            assertEquals(true, cfg(game, "realisticMode"));
            assertEquals(true, cfg(game, "realLifeWeather"));
            assertEquals("EXTREMELY_SUNNY", cfg(game, "weatherMode").toString());
            assertEquals(true, cfg(game, "weatherEnabled"));
            assertTrue(saved().contains("\"realLifeWeather\": true"), saved());

            // Realistic mode off greys Real Life weather out and clears it.
            game.run("click 100 80", "click 100 168", "click 427 464");
            assertEquals(false, cfg(game, "realLifeWeather"));

            // Cloud Shapes: the preview type turns the weather-driven sky off; Cumulus's Enabled (row 2)
            // rebuilds the short per-type array (Stratocumulus, shown off, is saved off again after it);
            // its normal voxel size (row 17) is stored as 1 << exponent.
            game.run("click 486 32", "click 100 58", "click 100 102", "click 442 432", "click 427 464");
            assertEquals("STRATOCUMULUS", cfg(game, "previewType").toString());
            assertEquals(false, cfg(game, "weatherEnabled"));
            // Index 0 turned on; index 1 is still stored off; the five entries past the old end
            // come out on.
            assertArrayEquals(new boolean[] {true, false, true, true, true, true, true}, (boolean[]) cfg(game, "typeEnabled"));
            assertEquals(16, ((int[]) cfg(game, "normalVoxelScale"))[0]);
            assertTrue(game.run("click 531 464").contains("screen: none"));
        }
    }

    @Test
    void vanillaScreenRules() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/dynamic-clouds.json"),
                "{\"typeEnabled\": [false, false], \"normalVoxelScale\": [1, 1, 12, 1, 1, 1, 1]}");
        try (GameHarness game = GameHarness.start("fabric", List.of(), "opengl", true, dir)) {
            game.run("config");
            // Cloud distance (16..4096, step 16; the handle's travel is x 277..419): the mouse x maps
            // into the range and snaps to the step, and past either end it stops at the end.
            for (int x : new int[] {330, 372, 0, 9999}) {
                game.run("drag 300 106 " + x + " 106");
                // x 330 gives round(53 / 142 * 255) = 95, so 16 + 95 * 16 = 1536; x 372 gives 171,
                // so 2752; x 0 clamps to 16 and x 9999 to 4096.
                assertEquals(Math.max(16, Math.min(4096, 16 + Math.round((x - 277) / 142f * 255) * 16)),
                        cfg(game, "cloudDistanceChunks"));
            }
            // Shapes page, Edit "Colour & voxels", Edit type Stratus: the stored 12 shows as 8x8x8 and
            // each value written is 1 << the slider's exponent.
            game.run("click 600 38", "click 348 84", "click 506 62", "click 506 62");
            assertTrue(labels(game).contains("Voxel size - normal: 8x8x8"), labels(game).toString());
            // Pairs of drag end x and the stored size it must give.
            int[][] steps = {{300, 2}, {350, 8}, {400, 16}, {9999, 32}};
            for (int[] step : steps) {
                game.run("drag 280 194 " + step[0] + " 194");
                assertEquals(step[1], ((int[]) cfg(game, "normalVoxelScale"))[2]);
            }
            // The Enabled toggle of a type past the end of the short array rebuilds it to seven entries.
            game.run("click 506 84");
            // Stratus is index 2; only that entry must come out off.
            assertArrayEquals(new boolean[] {true, true, false, true, true, true, true}, (boolean[]) cfg(game, "typeEnabled"));
        }
    }
}
