// Stand-in for Iris's main class: the pipeline manager, the version, the shader pack switch (`shaders on|off`),
// and what a pack does with each level render: a shadow pass from the sun, then the level with the pack's
// framebuffers, whose colour is composited over the main target.
package net.irisshaders.iris;

import org.joml.Matrix4f;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.PipelineManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;

public final class Iris {
    private static final PipelineManager PIPELINES = new PipelineManager();
    /** True while the pack's shadow pass renders the level. */
    public static volatile boolean renderingShadowPass;
    private static volatile boolean packWanted;
    private static boolean inPackRender;

    public static PipelineManager getPipelineManager() {
        return PIPELINES;
    }

    public static String getVersion() {
        return "1.8.0+standin";
    }

    /** Turns the shader pack on or off; the pipeline follows at the next level render. */
    public static void setShaderPackEnabled(boolean on) {
        packWanted = on;
    }

    /**
     * Renders the level the pack's way through the given level render (camera in, one render out) when a
     * pack is on: the shadow pass from above the camera, looking down, then the level. Gives false without
     * a pack, or for the inner renders, which go ahead as they are.
     */
    public static boolean renderLevelWithPack(CameraRenderState camera, java.util.function.Consumer<CameraRenderState> level) {
        if (inPackRender) {
            return false;
        }
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        IrisRenderingPipeline pipeline = PIPELINES.prepare(packWanted, ((GlTexture) main.getColorTexture()).glId(),
                ((GlTexture) main.getDepthTexture()).glId(), main.width, main.height);
        if (pipeline == null) {
            return false;
        }
        // Iris itself draws shadows with its own shadow renderer from the sun's direction; here
        // the level render is rerun from straight above.
        CameraRenderState sun = new CameraRenderState();
        sun.pos = camera.pos.add(0, 300, 0);
        sun.projectionMatrix = new Matrix4f(camera.projectionMatrix);
        sun.viewRotationMatrix = new Matrix4f().rotationX((float) Math.PI / 2f);
        sun.initialized = true;
        inPackRender = true;
        try {
            pipeline.beginLevel();
            renderingShadowPass = true;
            level.accept(sun);
            renderingShadowPass = false;
            level.accept(camera);
            pipeline.finishLevel();
        } finally {
            renderingShadowPass = false;
            inPackRender = false;
        }
        return true;
    }

    private Iris() {
    }
}
