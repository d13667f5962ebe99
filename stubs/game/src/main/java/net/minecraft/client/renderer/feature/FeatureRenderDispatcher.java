// Stand-in for Minecraft's FeatureRenderDispatcher: collects the frame's entity features (none here).
package net.minecraft.client.renderer.feature;

public class FeatureRenderDispatcher {
    public PreparedFrame prepare() {
        return new PreparedFrame();
    }

    /** What the dispatcher prepared for one frame. */
    public static final class PreparedFrame {
    }
}
