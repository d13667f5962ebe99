package mobius.dyclouds.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes GameRenderer's private view/hurt bob calls so the cloud projection
 * can include the same camera bobbing.
 */
@Mixin(GameRenderer.class)
public interface GameRendererBobAccessor {

    /**
     * The invoker name must match GameRenderer's private method; both calls only append transforms
     * to the given PoseStack.
     */
    @Invoker("bobHurt")
    void dynamicclouds$bobHurt(CameraRenderState cameraState, PoseStack poseStack);

    /**
     * Applied after bobHurt by the caller, matching the order the game uses for its own
     * projection.
     */
    @Invoker("bobView")
    void dynamicclouds$bobView(CameraRenderState cameraState, PoseStack poseStack);
}
