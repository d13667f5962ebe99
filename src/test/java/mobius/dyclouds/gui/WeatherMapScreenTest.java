package mobius.dyclouds.gui;

import static mobius.dyclouds.gui.ConfigScreensTest.cfg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.main.GameHarness;

/** The weather map, opened from the settings screen and driven through its own input handlers. */
class WeatherMapScreenTest {
    @TempDir
    Path dir;

    @Test
    void dragPansScrollZoomsClickPicksAndDoneSaves() throws Exception {
        try (GameHarness game = GameHarness.start("fabric", List.of(), "opengl", true, dir)) {
            // "Open weather map..." on the General page.
            assertTrue(game.run("config", "click 506 150").contains("screen: WeatherMapScreen"));
            // The map spans x 20..834, y 28..416, centred at (427, 222); at zoom z it shows 360 / z degrees across 814 px.
            game.run("scroll 427 222 1");
            assertEquals(5f, (float) cfg(game, "realLifeMapZoom"), 1e-4);
            // About 11.31 pixels per degree at zoom 5.
            double perDeg = 814 * 5 / 360.0;
            game.run("drag 427 222 527 172");
            // Dragging 100 pixels right and 50 up moves the centre 100 / perDeg degrees west and
            // 50 / perDeg degrees south.
            assertEquals(-0.1278 - 100 / perDeg, (double) cfg(game, "realLifeMapCenterLon"), 1e-6);
            assertEquals(51.5074 - 50 / perDeg, (double) cfg(game, "realLifeMapCenterLat"), 1e-6);
            // A drag picks nothing; a click does, at the mouse.
            assertEquals(51.5074, (double) cfg(game, "realLifeLat"), 1e-9);
            game.run("click 627 122");
            // The click is 200 pixels right of and 100 above the centre, so it adds 200 / perDeg
            // of longitude and 100 / perDeg of latitude to the new centre.
            double lat = 51.5074 - 50 / perDeg + 100 / perDeg, lon = -0.1278 - 100 / perDeg + 200 / perDeg;
            assertEquals(lat, (double) cfg(game, "realLifeLat"), 1e-6);
            assertEquals(lon, (double) cfg(game, "realLifeLon"), 1e-6);
            // Outside the map nothing is picked; far up in the map the pick stops at the pole.
            game.run("click 10 450");
            assertEquals(lon, (double) cfg(game, "realLifeLon"), 1e-6);
            // Zooming out, then dragging 178 pixels down, puts the top edge of the map past the
            // pole, so the pick clamps to 90.
            game.run("scroll 427 222 -20", "drag 427 222 427 400", "click 427 30");
            assertEquals(90.0, (double) cfg(game, "realLifeLat"), 1e-9);

            // Done goes back to the settings screen and writes the picked point to the file.
            assertTrue(game.run("click 427 463").contains("screen: VanillaConfigScreen"));
            String saved = Files.readString(dir.resolve("config/dynamic-clouds.json"));
            assertTrue(saved.contains("\"realLifeLat\": 90.0") && saved.contains("\"realLifeLon\": " + cfg(game, "realLifeLon")), saved);
        }
    }
}
