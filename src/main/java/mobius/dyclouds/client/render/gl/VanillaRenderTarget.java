package mobius.dyclouds.client.render.gl;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import mobius.dyclouds.compat.IrisCompat;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Points the cloud pass at its target: the game's main render target (a framebuffer over its
 * colour and depth textures, viewport at its size), or, while a shader pack takes the clouds, the
 * pack's clouds framebuffer. end() restores what begin() changed.
 */
public final class VanillaRenderTarget {
    /**
     * Static, so one framebuffer is shared by all instances and kept across frames.
     */
    private static int fbo = -1, fboColor = -1, fboDepth = -1;
    private final Minecraft minecraft;
    private boolean iris;
    private int prevFbo = -1;
    private final int[] prevViewport = new int[4];

    public VanillaRenderTarget(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void begin() {
        iris = VoxelCloudRenderer.wantsCloudsPassDraw();
        if (iris) {
            IrisCompat.instance().bindFramebuffer();
            return;
        }
        RenderTarget rt = minecraft.gameRenderer.mainRenderTarget();
        // Without a GL colour texture nothing is bound and prevFbo stays -1, so end() restores
        // nothing.
        if (!(rt.getColorTexture() instanceof GlTexture color)) return;
        // Without a GL depth texture, 0 leaves the depth attachment empty.
        int depth = rt.getDepthTexture() instanceof GlTexture d ? d.glId() : 0;
        // Saved before the framebuffer is touched, so end() can put both back.
        prevFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, prevViewport);
        // The framebuffer is rebuilt only when the target's textures change (a resize).
        if (fbo < 0 || fboColor != color.glId() || fboDepth != depth) {
            if (fbo < 0) fbo = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, color.glId(), 0);
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depth, 0);
            fboColor = color.glId();
            fboDepth = depth;
        }
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        GL11.glViewport(0, 0, rt.width, rt.height);
    }

    public void end() {
        if (iris) {
            IrisCompat.instance().unbindFramebuffer();
        } else if (prevFbo >= 0) {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevFbo);
            GL11.glViewport(prevViewport[0], prevViewport[1], prevViewport[2], prevViewport[3]);
            prevFbo = -1;
        }
    }
}
