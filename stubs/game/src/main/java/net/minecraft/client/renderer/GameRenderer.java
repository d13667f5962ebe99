// Stand-in for Minecraft's GameRenderer: sets up the camera and projection each frame, with hurt and
// view bobbing, and renders the level into the main render target.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget;
    private final CameraRenderState cameraState = new CameraRenderState();
    /** The projection the level is drawn with: the pure one times the bobbing. */
    Matrix4f levelProjection = new Matrix4f();

    public GameRenderer(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.mainRenderTarget = new RenderTarget(width, height);
    }

    public Camera mainCamera() { return mainCamera; }
    public RenderTarget mainRenderTarget() { return mainRenderTarget; }

    /** The far plane: four times the render distance, as the game's depth far. */
    public float getDepthFar() {
        return Math.max(minecraft.options.getEffectiveRenderDistance() * 64f, 256f);
    }

    public void render(DeltaTracker deltaTracker) {
        LocalPlayer p = minecraft.player;
        float partial = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.setup(p, partial);
        CameraRenderState s = cameraState;
        s.pos = mainCamera.position();
        s.blockPos = mainCamera.blockPosition();
        s.xRot = mainCamera.getXRot();
        s.yRot = mainCamera.getYRot();
        s.walkDist = Mth.lerp(partial, p.walkDistO, p.walkDist);
        s.bob = Mth.lerp(partial, p.oBob, p.bob);
        s.hurtTime = Math.max(0f, p.hurtTime - partial) / p.hurtDuration;
        // The field of view is the option's value alone. The game also changes it with the
        // player's movement and effects.
        float fov = minecraft.options.fov().get() * Mth.DEG_TO_RAD;
        float aspect = (float) mainRenderTarget.width / mainRenderTarget.height;
        s.projectionMatrix = new Matrix4f().perspective(fov, aspect, 0.05f, getDepthFar(), true);
        s.viewRotationMatrix = new Matrix4f().rotation(new Quaternionf(mainCamera.rotation()).conjugate());
        s.initialized = true;
        PoseStack bob = new PoseStack();
        bobHurt(s, bob);
        if (minecraft.options.bobView().get()) bobView(s, bob);
        levelProjection = new Matrix4f(s.projectionMatrix).mul(bob.last().pose());
        float[] sky = minecraft.level != null ? LevelRenderer.skyColor(minecraft.level, partial) : new float[] {0, 0, 0};
        // Only the level is drawn here. The game also draws the hand, screen effects and the GUI
        // after it.
        minecraft.levelRenderer.render(GraphicsResourceAllocator.UNPOOLED, false, s, new GpuBufferSlice(0, 64),
                new Vector4f(sky[0], sky[1], sky[2], 1f), true, false);
    }

    /** Tilts the view while the camera entity recovers from a hit (hurtTime 1 fresh, 0 none). */
    private void bobHurt(CameraRenderState state, PoseStack poseStack) {
        // Unlike the game, the roll ignores the hit's direction and the damage tilt setting, and
        // there is no death tilt.
        if (state.hurtTime <= 0f) return;
        float f = Mth.sin(state.hurtTime * state.hurtTime * state.hurtTime * state.hurtTime * Math.PI);
        poseStack.mulPose(new Quaternionf().rotationZ(-f * 14f * Mth.DEG_TO_RAD));
    }

    /** Sways the view with the walk cycle. */
    private void bobView(CameraRenderState state, PoseStack poseStack) {
        float g = -state.walkDist;
        float h = state.bob;
        poseStack.translate(Mth.sin(g * Math.PI) * h * 0.5f, -Math.abs(Mth.cos(g * Math.PI) * h), 0f);
        poseStack.mulPose(new Quaternionf().rotationZ(Mth.sin(g * Math.PI) * h * 3f * Mth.DEG_TO_RAD));
        poseStack.mulPose(new Quaternionf().rotationX(Math.abs(Mth.cos(g * Math.PI - 0.2f) * h) * 5f * Mth.DEG_TO_RAD));
    }
}
