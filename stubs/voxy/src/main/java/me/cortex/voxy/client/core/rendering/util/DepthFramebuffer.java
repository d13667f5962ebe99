// Stand-in for Voxy's depth framebuffer: the depth texture its LOD terrain renders into.
package me.cortex.voxy.client.core.rendering.util;

import me.cortex.voxy.client.core.gl.GlTexture;

public final class DepthFramebuffer {
    private final GlTexture depthTex;

    public DepthFramebuffer(GlTexture depthTex) {
        this.depthTex = depthTex;
    }

    public GlTexture getDepthTex() {
        return depthTex;
    }
}
