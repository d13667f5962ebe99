// Stand-in for Minecraft's LevelTargetBundle: the frame-graph handles of the level's render targets.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.ResourceHandle;

public class LevelTargetBundle {
    /**
     * Only main here; Minecraft also keeps translucent, weather, cloud and particle targets.
     */
    public ResourceHandle<RenderTarget> main;
}
