package mobius.dyclouds.compat;

import java.nio.ByteBuffer;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlStateManager;

import mobius.dyclouds.client.render.gl.VoxelCloudRenderer;
import mobius.dyclouds.mixin.optional.ExtendedShaderAccessor;
import mobius.dyclouds.mixin.optional.FallbackShaderAccessor;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.minecraft.client.Minecraft;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Shader-pack-aware implementation. Loaded only when Iris is present (see {@link IrisCompat}).
 *
 * With a shader pack active the clouds are drawn into the framebuffer the pack's clouds program
 * writes to (before or after translucents, as the pipeline currently is). The GL state touched for
 * that draw is saved when binding and restored when unbinding.
 */
final class IrisCompatImpl extends IrisCompat {

    /**
     * Prefix for every error thrown when Iris' internals do not match what this class expects.
     */
    private static final String INCOMPATIBLE = "Incompatible Iris version for Dynamic Clouds. Details: ";

    /**
     * True only between saveState() and the next unbindFramebuffer(), so unbinding without a
     * successful bind changes no GL state.
     */
    private boolean saved;
    private int prevFbo;
    private int prevDepthFunc;
    private boolean prevDepthTest;
    private boolean prevBlend;
    private boolean prevScissor;
    private boolean prevDepthMask;
    private final int[] prevViewport = new int[4];
    private final ByteBuffer prevColorMask = BufferUtils.createByteBuffer(4);

    /**
     * Constructing this class loads the Iris types it uses, so an absent or changed Iris fails
     * here instead of mid-frame.
     */
    IrisCompatImpl() {
        // Touch the Iris classes we rely on so a missing or incompatible Iris fails here rather than mid-render.
        ShaderKey.CLOUDS.name();
        IrisApi.getInstance();
    }

    @Override
    public boolean isShadersEnabled() {
        return IrisApi.getInstance().isShaderPackInUse();
    }

    @Override
    public boolean isRenderingShadowPass() {
        return IrisApi.getInstance().isRenderingShadowPass();
    }

    @Override
    public void bindFramebuffer() {
        WorldRenderingPipeline pipeline = Iris.getPipelineManager().getPipelineNullable();
        // With any other pipeline, or none, nothing is bound and saved stays false.
        if (pipeline instanceof IrisRenderingPipeline corePipeline) {
            Object program;
            try {
                Object shaderMap = corePipeline.getShaderMap();
                // getShader is looked up by name so a changed Iris produces the named error below.
                program = shaderMap.getClass()
                        .getMethod("getShader", ShaderKey.class)
                        .invoke(shaderMap, ShaderKey.CLOUDS);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(INCOMPATIBLE + "getShader reflection failed, Iris " + Iris.getVersion(), e);
            }
            GlFramebuffer before;
            GlFramebuffer after;
            if (program instanceof ExtendedShaderAccessor extendedAccessor) {
                before = extendedAccessor.getWritingToBeforeTranslucent();
                after = extendedAccessor.getWritingToAfterTranslucent();
            } else if (program instanceof FallbackShaderAccessor fallbackAccessor) {
                before = fallbackAccessor.getWritingToBeforeTranslucent();
                after = fallbackAccessor.getWritingToAfterTranslucent();
            } else {
                throw new IllegalStateException(INCOMPATIBLE + "clouds shader is "
                        + (program == null ? "null" : program.getClass().getName()) + ", Iris " + Iris.getVersion());
            }
            // Picks the framebuffer for the pipeline's current phase, relative to translucents.
            GlFramebuffer target = corePipeline.isBeforeTranslucent ? before : after;
            if (target == null) {
                // Fall back to whichever framebuffer exists.
                target = after != null ? after : before;
            }
            if (target == null) {
                throw new IllegalStateException(INCOMPATIBLE + "clouds framebuffer is null, Iris " + Iris.getVersion());
            }
            // The state must be saved before binding, or the draw framebuffer and viewport read
            // back would already be the cloud target's.
            saveState();
            target.bindAsDrawBuffer();
            // Applied after binding, because the pack's state is only overwritten once our target
            // is current.
            forceCloudDrawState();
        }
    }

    @Override
    public void unbindFramebuffer() {
        if (!saved) {
            return;
        }
        // Cleared first, so a second unbind without a bind in between does nothing.
        saved = false;
        // Restore through GlStateManager to keep its caches in sync, and through GL11 for the real state.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevFbo);
        GlStateManager._depthFunc(prevDepthFunc);
        GL11.glDepthFunc(prevDepthFunc);
        if (prevDepthTest) {
            GlStateManager._enableDepthTest();
        } else {
            GlStateManager._disableDepthTest();
        }
        setCap(GL11.GL_DEPTH_TEST, prevDepthTest);
        if (prevBlend) {
            GlStateManager._enableBlend(0);
        } else {
            GlStateManager._disableBlend(0);
        }
        setCap(GL11.GL_BLEND, prevBlend);
        setCap(GL11.GL_SCISSOR_TEST, prevScissor);
        GlStateManager._depthMask(prevDepthMask);
        GL11.glDepthMask(prevDepthMask);
        GL11.glViewport(prevViewport[0], prevViewport[1], prevViewport[2], prevViewport[3]);
        GL11.glColorMask(prevColorMask.get(0) != 0, prevColorMask.get(1) != 0, prevColorMask.get(2) != 0,
                prevColorMask.get(3) != 0);
    }

    private void saveState() {
        prevFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        prevDepthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        prevDepthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        prevBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        prevScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        // Read from GL itself, since the shader pack may have changed the depth mask behind GlStateManager.
        prevDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        // Fills all four entries: x, y, width, height.
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, prevViewport);
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, prevColorMask);
        saved = true;
    }

    /**
     * Imposes the cloud pass's own draw state instead of reusing whatever the shader pack left:
     * depth test and writes on with the cloud depth function, blend and scissor off, full color
     * mask, and a viewport covering the main render target.
     */
    private void forceCloudDrawState() {
        int depthFunc = VoxelCloudRenderer.cloudDepthFunc();
        GlStateManager._enableDepthTest();
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GlStateManager._depthFunc(depthFunc);
        GL11.glDepthFunc(depthFunc);
        GlStateManager._depthMask(true);
        GL11.glDepthMask(true);
        GlStateManager._disableBlend(0);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glColorMask(true, true, true, true);

        GpuTexture color = Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTexture();
        // Without a color texture the viewport is left as the pack set it.
        if (color != null) {
            GL11.glViewport(0, 0, color.getWidth(0), color.getHeight(0));
        }
    }

    private static void setCap(int cap, boolean enabled) {
        if (enabled) {
            GL11.glEnable(cap);
        } else {
            GL11.glDisable(cap);
        }
    }
}
