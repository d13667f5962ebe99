/*
 * Tests how weather picks the clouds: from the level's weather to a stage, to the layers the
 * renderer fills, the ceiling that decides whether the camera is above the clouds, the deck bottom
 * and DynamicSkies' bands. One game is started for the whole class. Some tests drive it with
 * commands and set its config through gameConfig. Others call WeatherController directly and
 * change cfg, which is this class loader's config and a separate object from the game's. reset
 * puts cfg's weather mode, altitude offset and realistic flag back after each test.
 */
package mobius.dyclouds.client.weather;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import mobius.dyclouds.config.DynamicCloudsConfig;
import mobius.dyclouds.config.DynamicSkies;
import mobius.dyclouds.config.ShapeType;
import mobius.dyclouds.config.WeatherMode;
import mobius.dyclouds.config.WeatherState;
import mobius.dyclouds.platform.Platform;

import net.minecraft.client.main.GameHarness;
import net.minecraft.client.multiplayer.ClientLevel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The weather-driven sky: from the level's weather to the layers drawn, and its rules. */
class WeatherTest {
    @TempDir
    static Path dir;
    private static DynamicCloudsConfig cfg;
    private static GameHarness game;

    @BeforeAll
    static void start() throws Exception {
        // The Platform, pointing its config directory at the temp dir, is installed before the
        // config is fetched on the next line.
        Platform.install(new Platform() {
            @Override
            public Path configDir() {
                return dir;
            }
        });
        cfg = DynamicCloudsConfig.get();
        Files.createDirectories(dir.resolve("game/config"));
        // The game's own config sits under dir/game, apart from the directory the test's Platform
        // names.
        Files.writeString(dir.resolve("game/config/dynamic-clouds.json"), "{\"cloudDistanceChunks\": 350, \"quality\": \"LOW\"}");
        game = GameHarness.start("fabric", List.of(), "opengl", true, dir.resolve("game"));
    }

    @AfterAll
    static void stop() throws Exception {
        game.close();
    }

    @AfterEach
    void reset() {
        cfg.weatherMode = WeatherMode.AUTO;
        cfg.cloudAltitudeOffset = 0f;
        cfg.realisticMode = false;
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The coverage of each layer slot the game's renderer filled. */
    private static float[] drawnCoverages() throws Exception {
        Class<?> r = game.classLoader().loadClass("mobius.dyclouds.client.render.gl.VoxelCloudRenderer");
        float[] data = (float[]) field(r, "curLayerData").get(null);
        float[] cov = new float[field(r, "curLayerCount").getInt(null)];
        // Layer data is packed 12 floats per layer with coverage at offset 2, e.g. the second
        // layer's coverage is data[14].
        for (int i = 0; i < cov.length; i++) cov[i] = data[i * 12 + 2];
        return cov;
    }

    /** The stage's coverages in order, without cirrus, which is drawn as its own sheet. */
    private static float[] stageCoverages(WeatherState st) {
        // Keeps the stage's layer order, which the comparison with the drawn slots depends on.
        return toFloats(Arrays.stream(st.layers).filter(l -> l.type() != ShapeType.CIRRUS).map(WeatherState.Layer::coverage).toList());
    }

    private static float[] toFloats(List<Float> l) {
        float[] a = new float[l.size()];
        for (int i = 0; i < a.length; i++) a[i] = l.get(i);
        return a;
    }

    /** Sets a field of the game's config. */
    private static void gameConfig(String name, Object value) throws Exception {
        Class<?> c = game.classLoader().loadClass("mobius.dyclouds.config.DynamicCloudsConfig");
        // Sets the field on the game's config instance, not on cfg.
        c.getField(name).set(c.getMethod("get").invoke(null), value);
    }

    private static boolean aboveClouds(String tp) throws Exception {
        // One frame after the teleport lets the controller update before cameraAboveClouds is
        // read.
        game.run(tp, "frames 1");
        return (boolean) game.classLoader().loadClass("mobius.dyclouds.client.weather.WeatherController")
                .getMethod("cameraAboveClouds").invoke(null);
    }

    @Test
    void levelWeatherChoosesTheLayersTheRendererDraws() throws Exception {
        game.run("weather rain", "frames 3");
        assertArrayEquals(stageCoverages(WeatherState.RAIN), drawnCoverages());
        game.run("weather thunder", "frames 3");
        assertArrayEquals(stageCoverages(WeatherState.STORM), drawnCoverages());
    }

    @Test
    void ceilingIsTheTallestLayersTopOrTheFixedY() throws Exception {
        // Under rain the nimbostratus top, 245 + 35 = 280, is the ceiling; the camera sits 1.62 above the feet
        game.run("weather rain");
        // The feet at 290 put the camera at 291.62, above the ceiling of 280; at 270 it is at
        // 271.62, below.
        assertTrue(aboveClouds("tp 0 290 0"));
        assertFalse(aboveClouds("tp 0 270 0"));
        gameConfig("cloudAltitudeOffset", -40f);
        // An offset of -40 lowers the ceiling to 240, under the camera at 271.62.
        assertTrue(aboveClouds("tp 0 270 0"));
        // A fixed ceiling is taken as it is
        gameConfig("cloudCeilingY", 300f);
        // With a fixed ceiling at 300, the camera at 271.62 is below it and the one at 311.62 is
        // above.
        assertFalse(aboveClouds("tp 0 270 0"));
        assertTrue(aboveClouds("tp 0 310 0"));
        gameConfig("aboveCloudsClear", false);
        // With aboveCloudsClear off the check reports false even above the ceiling.
        assertFalse(aboveClouds("tp 0 310 0"));
        gameConfig("aboveCloudsClear", true);
        gameConfig("cloudCeilingY", 0f);
        gameConfig("cloudAltitudeOffset", 0f);
    }

    @Test
    void fixedModeOverridesTheLevelsWeatherAndAutoFollowsIt() {
        // A bare level driven straight through WeatherController, without the game.
        ClientLevel level = new ClientLevel();
        // Rain and thunder both at 1 give the storm stage; with thunder at 0, as below, they give
        // the rain stage.
        level.setWeather(1f, 1f);
        WeatherController.update(level, 1f);
        assertEquals(WeatherState.STORM, WeatherController.current());
        level.setWeather(1f, 0f);
        WeatherController.update(level, 1f);
        assertEquals(WeatherState.RAIN, WeatherController.current());
        // A fixed mode wins over the level's rain.
        cfg.weatherMode = WeatherMode.SUNNY;
        WeatherController.update(level, 1f);
        assertEquals(WeatherState.SUNNY, WeatherController.current());
        // Clear weather drifts through the fair stages with the game's time
        cfg.weatherMode = WeatherMode.AUTO;
        level.setWeather(0f, 0f);
        Set<WeatherState> seen = EnumSet.noneOf(WeatherState.class);
        // 100 days of 24000 ticks, sampled every 3000 ticks, gives 800 updates; across them only
        // the three fair stages may appear.
        for (long t = 0; t < 100 * 24000L; t += 3000L) {
            level.setDayTime(t);
            WeatherController.update(level, 1f);
            seen.add(WeatherController.current());
        }
        assertEquals(EnumSet.of(WeatherState.EXTREMELY_SUNNY, WeatherState.SUNNY, WeatherState.FAIR_CLOUDY), seen);
    }

    @Test
    void deckBottomIsTheLowestBaseWithTheOffsetOutsideRealisticMode() {
        cfg.weatherMode = WeatherMode.RAIN;
        // A null level is passed, so the stage here comes from the fixed RAIN mode.
        WeatherController.update(null, 1f);
        // Stratus hangs under the nimbostratus
        assertEquals(cfg.stratus.base, WeatherController.deckBottomY());
        cfg.cloudAltitudeOffset = 64f;
        assertEquals(cfg.stratus.base + 64f, WeatherController.deckBottomY());
        cfg.realisticMode = true;
        // Realistic mode takes the realistic stratus base and leaves out the 64 offset that is
        // still set.
        assertEquals(cfg.rStratus.base, WeatherController.deckBottomY());
    }

    @Test
    void rainAndStormCoverIsOpenEverywhereWhileFairSkiesShareTheirs() {
        for (WeatherState st : List.of(WeatherState.RAIN, WeatherState.STORM)) {
            DynamicSkies.DynLayer[] dyn = DynamicSkies.layersFor(st);
            for (int i = 0; i < st.layers.length; i++) {
                // The dynamic layers follow the stage's layers in the same order, each spanning
                // the whole band from -9 to 9.
                assertEquals(st.layers[i].type(), dyn[i].type());
                assertEquals(-9f, dyn[i].bandLo());
                assertEquals(9f, dyn[i].bandHi());
            }
        }
        // A fair sky keeps to one side of the potential and a rain mass takes the other
        DynamicSkies.DynLayer[] sunny = DynamicSkies.layersFor(WeatherState.SUNNY);
        // Cumulus has to end below 1 and nimbostratus has to start above -1.
        assertTrue(Arrays.stream(sunny).anyMatch(l -> l.type() == ShapeType.CUMULUS && l.bandHi() < 1f));
        assertTrue(Arrays.stream(sunny).anyMatch(l -> l.type() == ShapeType.NIMBOSTRATUS && l.bandLo() > -1f));
    }
}
