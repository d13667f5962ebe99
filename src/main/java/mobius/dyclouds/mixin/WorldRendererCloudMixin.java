/*
 * Reproduces the game's on-screen camera each frame and hands it to the voxel cloud renderer, then
 * adds a render pass that draws the clouds. The hook at the start of level rendering builds two
 * projections: a pure one, and one with hurt/view bobbing and the nausea/portal warp applied. It
 * also stores the view rotation and, when clouds are on and a level exists, the camera position,
 * level and partial tick. The hook at the end of main-pass setup adds a "dynamic_clouds"
 * frame-graph pass whose execution calls VoxelCloudRenderer.renderFromEvent, so that draw runs
 * after these captures.
 */
package mobius.dyclouds.mixin;

import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import mobius.dyclouds.client.render.gl.VoxelCloudRenderer;
import mobius.dyclouds.config.DynamicCloudsConfig;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class WorldRendererCloudMixin {

    @Inject(method = "render", at = @At("HEAD"))
    private void dynamicclouds$captureMatrices(GraphicsResourceAllocator resourceAllocator, boolean renderBlockOutline, CameraRenderState cameraState, GpuBufferSlice terrainFog, Vector4f fogColor, boolean shouldRenderSky, boolean flag, CallbackInfo ci) {
        // When disabled, nothing is captured and no cloud pass is added either.
        if (!DynamicCloudsConfig.get().enabled) return;
        Minecraft mc = Minecraft.getInstance();

        // Pure projection (no bob/nausea).
        Matrix4f pure = new Matrix4f(cameraState.projectionMatrix);

        // Apply view bob and nausea/portal distortion to a copy of the pure projection.
        Matrix4f finalProj = new Matrix4f(pure);
        GameRendererBobAccessor gr = (GameRendererBobAccessor) mc.gameRenderer;

        // Hurt bob is always applied, then view bob only if that option is on; both stack into one
        // fresh pose, whose matrix is right-multiplied onto the projection.
        PoseStack bob = new PoseStack();
        gr.dynamicclouds$bobHurt(cameraState, bob);
        if (mc.options.bobView().get()) {
            gr.dynamicclouds$bobView(cameraState, bob);
        }
        finalProj.mul(bob.last().pose());

        LocalPlayer player = mc.player;
        if (player != null) {
            float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
            float scale = mc.options.screenEffectScale().get().floatValue();
            float portal = Mth.lerp(partial, player.oPortalEffectIntensity, player.portalEffectIntensity);
            float nausea = player.getEffectBlendFactor(MobEffects.NAUSEA, partial);
            // Squaring the screen-effect scale makes the slider act quadratically: at 0.5, the
            // warp strength becomes a quarter of max(portal, nausea).
            float spin = Math.max(portal, nausea) * (scale * scale);
            if (spin > 0.0f) {
                // For spin = 1: 5/6 − 0.04 ≈ 0.793, squared ≈ 0.629, so the rotated axis is
                // stretched by about 1.59.
                float squeeze = 5.0f / (spin * spin + 5.0f) - spin * 0.04f;
                squeeze *= squeeze;
                Vector3f axis = new Vector3f(0.0f, Mth.SQRT_OF_TWO / 2.0f, Mth.SQRT_OF_TWO / 2.0f);
                float angle = player.getSpinningEffectAngle(partial) * Mth.DEG_TO_RAD;
                // Rotate, scale x, rotate back: the stretch is applied along an axis tilted by the
                // spinning angle rather than the screen's x axis.
                finalProj.rotate(angle, axis);
                finalProj.scale(1.0f / squeeze, 1.0f, 1.0f);
                finalProj.rotate(-angle, axis);
            }
        }

        VoxelCloudRenderer.captureProjection(finalProj);
        VoxelCloudRenderer.captureProjectionPure(pure);
        VoxelCloudRenderer.captureView(new Matrix4f(cameraState.viewRotationMatrix));

        // Capture this frame's camera position and level for the cloud pass.
        if (mc.options.cloudStatus().get() != CloudStatus.OFF && mc.level != null) {
            VoxelCloudRenderer.captureFrame(cameraState.pos, mc.level, mc.getDeltaTracker().getGameTimeDeltaPartialTick(true));
        }
    }

    @Inject(method = "addMainPass", at = @At("TAIL"))
    private void dynamicclouds$addCloudsPass(FrameGraphBuilder frameGraphBuilder,
            FeatureRenderDispatcher.PreparedFrame preparedFrame,
            GpuBufferSlice terrainFog, ChunkSectionsToRender chunkSections,
            boolean flag, CallbackInfo ci) {
        if (!DynamicCloudsConfig.get().enabled) {
            return;
        }
        FramePass pass = frameGraphBuilder.addPass("dynamic_clouds");
        LevelTargetBundle targets = dynamicclouds$getTargets();
        // Storing the handle returned by readsAndWrites back into the bundle makes later passes
        // that use the main target run after this one.
        targets.main = pass.readsAndWrites(targets.main);
        pass.executes(VoxelCloudRenderer::renderFromEvent);
    }

    @Accessor("targets")
    abstract LevelTargetBundle dynamicclouds$getTargets();
}
