// Stand-in for the game's RenderTarget: a framebuffer with a colour and a depth GL texture.
package com.mojang.blaze3d.pipeline;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlTexture;

public class RenderTarget {
    public int width;
    public int height;
    private GlTexture colorTexture;
    private GlTexture depthTexture;
    private int fbo = -1;

    public RenderTarget(int width, int height) {
        resize(width, height);
    }

    /**
     * Makes its GL textures and framebuffer directly, always with RGBA8 colour and 32-bit float
     * depth, where the game creates its textures through its GPU device.
     */
    public void resize(int w, int h) {
        destroyBuffers();
        width = w;
        height = h;
        colorTexture = new GlTexture("main color", texture(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE), w, h);
        depthTexture = new GlTexture("main depth",
                texture(GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT), w, h);
        fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTexture.glId(), 0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTexture.glId(), 0);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("main target incomplete: " + status);
    }

    private int texture(int internal, int format, int type) {
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal, width, height, 0, format, type, (java.nio.ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return id;
    }

    public GpuTexture getColorTexture() { return colorTexture; }
    public GpuTexture getDepthTexture() { return depthTexture; }

    /** The GL framebuffer over the two textures. */
    public int frameBufferId() { return fbo; }

    /** Binds the framebuffer for drawing, with the viewport at the target's size. */
    public void bindWrite() {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL11.glViewport(0, 0, width, height);
    }

    public void destroyBuffers() {
        if (fbo >= 0) {
            GL30.glDeleteFramebuffers(fbo);
            colorTexture.close();
            depthTexture.close();
            fbo = -1;
        }
    }
}
