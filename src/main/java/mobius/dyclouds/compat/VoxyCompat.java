package mobius.dyclouds.compat;

import me.cortex.voxy.client.core.IVoxyRenderSystemHolder;
import me.cortex.voxy.client.core.VoxyRenderSystem;
import me.cortex.voxy.client.core.rendering.Viewport;
import me.cortex.voxy.client.core.rendering.util.DepthFramebuffer;

import mobius.dyclouds.mixin.optional.VoxyRenderSystemAccessor;

import org.joml.Matrix4f;

/**
 * Voxy's LOD depth texture and the matching projection, read from its render system.
 * Loaded only when Voxy is present.
 */
final class VoxyCompat {
    /**
     * Integer.MIN_VALUE is the "none seen" value, so the first real frame id always counts as
     * fresh.
     */
    private static int lastFrameId = Integer.MIN_VALUE;

    static int poll(Matrix4f out) {
        VoxyRenderSystem rs = IVoxyRenderSystemHolder.getNullable();
        if (rs == null) {
            return 0;
        }
        Viewport<?> vp = rs.getViewport();
        if (vp != null && vp.projection != null) {
            // Only report a texture when Voxy's viewport frame has advanced since the last poll.
            int frame = vp.frameId;
            // The frame id is stored even on a repeat, so polling twice inside one Voxy frame
            // returns 0 the second time and the slot goes inactive.
            boolean fresh = frame != lastFrameId;
            lastFrameId = frame;
            if (!fresh) {
                return 0;
            }
            // The pipeline is reached through a mixin accessor, not through public Voxy API.
            DepthFramebuffer fb = ((VoxyRenderSystemAccessor) rs).dynamicclouds$pipeline().fb;
            if (fb != null && fb.getDepthTex() != null) {
                // The projection is copied only when a texture is returned, keeping the slot's
                // matrix paired with its texture.
                out.set(vp.projection);
                return fb.getDepthTex().id;
            }
            return 0;
        }
        return 0;
    }

    private VoxyCompat() {
    }
}
