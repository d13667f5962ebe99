/*
 * Runs a game with Iris and checks where the cloud pass draws. It reads the current shader
 * pipeline's colour texture back and counts pixels with any alpha. The count has to be large for
 * both kinds of Iris clouds program and zero with shader pack support off. A second test sets a
 * distinct GL state, then calls IrisCompat's bindFramebuffer and unbindFramebuffer and checks the
 * state after each. The GL queries are made straight from the test.
 */
package mobius.dyclouds.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import net.minecraft.client.main.GameHarness;

/** With Iris and a shader pack on, the cloud pass draws into the pack's clouds framebuffer. */
class IrisCompatTest {
    private static GameHarness game;
    private static Object pipelines;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("iris-test");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/dynamic-clouds.json"), "{\"cloudDistanceChunks\": 350, \"quality\": \"LOW\"}");
        game = GameHarness.start("--mods", "iris", "--dir", dir.toString());
        // The pipeline manager is fetched once and kept for the whole class.
        pipelines = game.classLoader().loadClass("net.irisshaders.iris.Iris").getMethod("getPipelineManager").invoke(null);
    }

    @AfterAll
    static void stop() throws Exception {
        game.close();
    }

    /** The pack's colour texture, which its clouds program writes into. */
    private static int packColorTexture() throws Exception {
        // The pipeline is looked up on each call, as shaders are switched off and on between
        // checks.
        Object pipeline = pipelines.getClass().getMethod("getPipelineNullable").invoke(pipelines);
        return (int) pipeline.getClass().getMethod("packColorTexture").invoke(pipeline);
    }

    /** The pixels of the pack's colour texture with any alpha. */
    private static int packPixelsDrawn() throws Exception {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, packColorTexture());
        int w = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int h = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        // RGBA at one byte a channel, 4 bytes per pixel, matching the read-back format.
        ByteBuffer px = BufferUtils.createByteBuffer(w * h * 4);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
        // Leaves texture 0 bound afterwards.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        int n = 0;
        // Alpha is the fourth byte of each pixel, so pixel k's alpha sits at 4k + 3.
        for (int i = 3; i < px.capacity(); i += 4) if (px.get(i) != 0) n++;
        return n;
    }

    @Test
    void cloudPassDrawsIntoThePacksCloudsFramebuffer() throws Exception {
        // Iris's clouds program is an ExtendedShader, or a FallbackShader where the pack has none.
        for (String fallback : new String[] {"false", "true"}) {
            // The property chooses between the two clouds programs, and shaders are switched off
            // and on again before drawing with each setting.
            System.setProperty("iris.fallbackClouds", fallback);
            game.run("shaders off", "frames 1", "shaders on", "frames 2");
            assertTrue(packPixelsDrawn() > 2000, "clouds in the pack's framebuffer (fallback " + fallback + ")");
        }
        System.clearProperty("iris.fallbackClouds");
        // Shader pack support off: no clouds at all while the pack is on.
        Object cfg = game.classLoader().loadClass("mobius.dyclouds.config.DynamicCloudsConfig").getMethod("get").invoke(null);
        // The flag is set on the game's config instance and turned back on at the end.
        cfg.getClass().getField("shaderSupport").setBoolean(cfg, false);
        game.run("frames 2");
        assertEquals(0, packPixelsDrawn(), "nothing drawn with shader pack support off");
        cfg.getClass().getField("shaderSupport").setBoolean(cfg, true);
    }

    @Test
    void unbindPutsBackTheGlStateSavedAtBind() throws Exception {
        game.run("shaders on", "frames 1");
        Class<?> compat = game.classLoader().loadClass("mobius.dyclouds.compat.IrisCompat");
        Object iris = compat.getMethod("instance").invoke(null);
        // A state unlike the cloud pass's.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        // Each value here is the opposite of what the cloud pass needs, so the checks below can
        // tell a restored state from one left by bind.
        GL11.glDepthFunc(GL11.GL_ALWAYS);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glDepthMask(false);
        GL11.glViewport(1, 2, 30, 40);

        // After bind, the pack's colour texture is attached, depth testing and writes are on, and
        // blend and scissor are off.
        compat.getMethod("bindFramebuffer").invoke(iris);
        assertEquals(packColorTexture(), GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                GL30.GL_COLOR_ATTACHMENT0, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME), "the pack's framebuffer bound");
        assertTrue(GL11.glIsEnabled(GL11.GL_DEPTH_TEST) && GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK));
        assertFalse(GL11.glIsEnabled(GL11.GL_BLEND) || GL11.glIsEnabled(GL11.GL_SCISSOR_TEST));

        // Unbind must bring back every piece set above, down to the viewport of 1, 2, 30, 40.
        compat.getMethod("unbindFramebuffer").invoke(iris);
        assertEquals(0, GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING));
        assertEquals(GL11.GL_ALWAYS, GL11.glGetInteger(GL11.GL_DEPTH_FUNC));
        assertFalse(GL11.glIsEnabled(GL11.GL_DEPTH_TEST) || GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK));
        assertTrue(GL11.glIsEnabled(GL11.GL_BLEND) && GL11.glIsEnabled(GL11.GL_SCISSOR_TEST));
        int[] vp = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, vp);
        assertArrayEquals(new int[] {1, 2, 30, 40}, vp);
        // Blend and scissor are switched off again before the next test.
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }
}
