/*
 * Starts the game on Fabric and then on NeoForge, each time with the OpenGL backend and a
 * temporary directory that already holds a cloud config, and checks what the mod does at start and
 * during play. Both tests look for the client init line in the start output. They then run a
 * thunderstorm for 60 frames and check that the cloud pass sits after the main pass and that the
 * wind sound played. The Fabric test also reads the game's sound registry through the game's own
 * class loader. The NeoForge test counts registration lines and opens the settings screen.
 */
package mobius.dyclouds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.main.GameHarness;

/** The mod's start on each loader, through the stand-in game's launcher. */
class LoaderStartTest {
    /**
     * JUnit gives each test a fresh directory, so each start reads only the config that smallSky
     * wrote for it.
     */
    @TempDir
    Path dir;

    @org.junit.jupiter.api.BeforeEach
    void smallSky() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The config is written before the start, because the start reads it from dir/config.
        Files.writeString(dir.resolve("config/dynamic-clouds.json"), "{\"cloudDistanceChunks\": 350, \"quality\": \"LOW\"}");
    }

    @Test
    void fabricStartRegistersSoundsTicksTheClientAndAddsTheCloudPass() throws Exception {
        // The try-with-resources closes the game after each test, even when an assertion fails.
        try (GameHarness game = GameHarness.start("fabric", List.of(), "opengl", true, dir)) {
            assertTrue(game.startOutput().contains("[Dynamic Clouds] client init"), game.startOutput());
            ClassLoader cl = game.classLoader();
            // The registry is reached by reflection through the game's class loader, so the
            // instance read is the one the started game filled.
            Object registry = cl.loadClass("net.minecraft.core.registries.BuiltInRegistries").getField("SOUND_EVENT").get(null);
            Set<String> ids = ((Set<?>) registry.getClass().getMethod("keySet").invoke(registry)).stream()
                    .map(Object::toString).collect(Collectors.toSet());
            // Exact set equality: a missing sound fails this check, and so does any extra id in
            // the registry.
            assertEquals(Set.of("dynamicclouds:wind", "dynamicclouds:thunder"), ids);
            // YACL's stand-in is on the test class path, but not named at this start.
            assertFalse((boolean) cl.loadClass("mobius.dyclouds.compat.ModLoaded").getMethod("yacl").invoke(null));

            // The commands run in the order given, and the checks below read the combined output.
            String out = game.run("weather thunder", "frames 60", "status");
            assertTrue(out.contains("passes [main, dynamic_clouds]"), out);
            // The storm's wind sound is started from DynamicCloudsClient.clientTick.
            assertTrue(out.contains("sound dynamicclouds:wind"), out);
        }
    }

    @Test
    void neoForgeStartRegistersEachSoundOnceAndOpensTheSettingsScreen() throws Exception {
        try (GameHarness game = GameHarness.start("neoforge", List.of(), "opengl", true, dir)) {
            String start = game.startOutput();
            assertTrue(start.contains("[Dynamic Clouds] client init"), start);
            for (String name : List.of("wind", "thunder")) {
                // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the
                // number of matches even when the match ends the output: one match at the very end
                // gives two pieces, so the count is 1. Requiring exactly 1 catches a double
                // registration.
                assertEquals(1, start.split("Registered dynamicclouds:" + name + " in minecraft:sound_event", -1).length - 1, start);
            }
            String out = game.run("weather thunder", "frames 60", "status", "config");
            assertTrue(out.contains("passes [main, dynamic_clouds]"), out);
            assertTrue(out.contains("sound dynamicclouds:wind"), out);
            // Only the package prefix is checked, so any screen class under mobius.dyclouds.gui
            // passes.
            assertTrue(out.contains("opened mobius.dyclouds.gui."), out);
        }
    }
}
