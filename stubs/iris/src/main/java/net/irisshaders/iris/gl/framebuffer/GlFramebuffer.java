// Stand-in for Iris's GlFramebuffer: a GL framebuffer object over given colour and depth textures.
package net.irisshaders.iris.gl.framebuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class GlFramebuffer {
    private final int id = GL30.glGenFramebuffers();

    /**
     * Iris adds attachments after construction; here both attach and are checked at once.
     */
    public GlFramebuffer(int colorTex, int depthTex) {
        int prev = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, id);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTex, 0);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTex, 0);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prev);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Iris framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
    }

    public void bindAsDrawBuffer() {
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, id);
    }

    public int getId() {
        return id;
    }

    public void destroy() {
        GL30.glDeleteFramebuffers(id);
    }
}
