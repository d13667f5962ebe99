// Stand-in for Voxy's render pipeline base: holds the depth framebuffer of the LOD render.
package me.cortex.voxy.client.core;

import me.cortex.voxy.client.core.rendering.util.DepthFramebuffer;

public abstract class AbstractRenderPipeline {
    public DepthFramebuffer fb;
}
