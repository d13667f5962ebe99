// Stand-in for Minecraft's LevelRenderer: builds the frame graph of the level render (the main pass:
// sky clear and terrain) and runs it.
package net.minecraft.client.renderer;

import java.util.List;

import org.joml.Vector4f;

import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.resource.ResourceHandle;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import org.lwjgl.opengl.GL11;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;

public class LevelRenderer {
    private final Minecraft minecraft;
    private final LevelTargetBundle targets = new LevelTargetBundle();
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private final TerrainRenderer terrain = new TerrainRenderer();
    private CameraRenderState cameraState;
    private float[] fogColor;
    private List<String> lastFramePasses = List.of();

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The sky: blue by day, dark at night, greyed by rain. */
    public static float[] skyColor(ClientLevel level, float partial) {
        float day = dayLight(level);
        float rain = level.getRainLevel(partial) * 0.6f + level.getThunderLevel(partial) * 0.2f;
        float r = 0.47f * day, g = 0.65f * day, b = 1.0f * day;
        float grey = (r * 0.3f + g * 0.59f + b * 0.11f) * 0.8f;
        return new float[] {r + (grey - r) * rain, g + (grey - g) * rain, b + (grey - b) * rain};
    }

    /** Daylight 0.05..1 from the sun's height (noon at day time 6000). */
    public static float dayLight(ClientLevel level) {
        float sun = (float) Math.sin((level.getDayTime() % 24000L) / 24000.0 * 2 * Math.PI);
        return Math.max(0.05f, Math.min(1f, sun * 2f + 0.5f));
    }

    /**
     * shouldRenderSky and the last flag are ignored. renderBlockOutline reaches addMainPass
     * without drawing an outline, and terrainFog is passed on but never read.
     */
    public void render(GraphicsResourceAllocator resourceAllocator, boolean renderBlockOutline, CameraRenderState cameraState,
            GpuBufferSlice terrainFog, Vector4f fogColor, boolean shouldRenderSky, boolean flag) {
        this.cameraState = cameraState;
        this.fogColor = new float[] {fogColor.x, fogColor.y, fogColor.z};
        FrameGraphBuilder frameGraphBuilder = new FrameGraphBuilder();
        targets.main = frameGraphBuilder.importExternal("main", minecraft.gameRenderer.mainRenderTarget());
        RenderSystem.setModelViewMatrix(cameraState.viewRotationMatrix);
        ChunkSectionsToRender sections = terrain.prepare(cameraState.pos.x, cameraState.pos.z);
        addMainPass(frameGraphBuilder, featureRenderDispatcher.prepare(), terrainFog, sections, renderBlockOutline);
        frameGraphBuilder.execute(resourceAllocator);
        lastFramePasses = frameGraphBuilder.passNames();
    }

    private void addMainPass(FrameGraphBuilder frameGraphBuilder, FeatureRenderDispatcher.PreparedFrame preparedFrame,
            GpuBufferSlice terrainFog, ChunkSectionsToRender chunkSections, boolean flag) {
        // The frame graph holds only this one pass, which clears to the fog colour and draws the
        // terrain. The game adds further passes such as sky, clouds, weather and particles.
        FramePass pass = frameGraphBuilder.addPass("main");
        targets.main = pass.readsAndWrites(targets.main);
        ResourceHandle<RenderTarget> main = targets.main;
        pass.executes(() -> {
            RenderTarget target = main.get();
            target.bindWrite();
            GL11.glDepthMask(true);
            GL11.glClearColor(fogColor[0], fogColor[1], fogColor[2], 1f);
            GL11.glClearDepth(1.0);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            float light = minecraft.level != null ? 0.25f + 0.75f * dayLight(minecraft.level) : 1f;
            terrain.draw(chunkSections, minecraft.gameRenderer.levelProjection, cameraState.viewRotationMatrix,
                    cameraState.pos.x, cameraState.pos.y, cameraState.pos.z, fogColor, light);
        });
    }

    /** The names of the passes the last frame ran, in order. */
    public List<String> lastFramePasses() { return lastFramePasses; }
}
