// Stand-in for Voxy's render system: each frame renders the far LOD terrain into its pipeline's depth
// framebuffer (and the main target's colour) and advances its viewport's frame id.
package me.cortex.voxy.client.core;

import org.joml.Matrix4f;

import me.cortex.voxy.client.core.gl.GlTexture;
import me.cortex.voxy.client.core.rendering.Viewport;
import me.cortex.voxy.client.core.rendering.util.DepthFramebuffer;

import standin.lod.FarTerrain;

public class VoxyRenderSystem {
    static volatile VoxyRenderSystem current;
    private final AbstractRenderPipeline pipeline = new AbstractRenderPipeline() { };
    private final Viewport<?> viewport = new Viewport<>();
    private final FarTerrain terrain = new FarTerrain();

    public Viewport<?> getViewport() {
        return viewport;
    }

    /** One frame of Voxy (made on the first): the LOD terrain, then the viewport's next frame. */
    public static void renderFrame(Matrix4f cameraProj, Matrix4f view, double camX, double camY, double camZ) {
        if (current == null) {
            current = new VoxyRenderSystem();
        }
        VoxyRenderSystem rs = current;
        rs.viewport.projection.set(FarTerrain.lodProjection(cameraProj));
        rs.terrain.render(rs.viewport.projection, view, camX, camY, camZ);
        if (rs.pipeline.fb == null) {
            rs.pipeline.fb = new DepthFramebuffer(new GlTexture(rs.terrain.depthTexture()));
        }
        rs.viewport.frameId++;
    }
}
