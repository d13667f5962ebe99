// Stand-in for Iris's hook into the level render: with a shader pack on, the level renders the pack's way.
package net.irisshaders.iris.mixin;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.irisshaders.iris.Iris;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

@Mixin(value = LevelRenderer.class, remap = false)
public abstract class LevelRendererMixin {
    @Shadow
    public abstract void render(GraphicsResourceAllocator resourceAllocator, boolean renderBlockOutline,
            CameraRenderState cameraState, GpuBufferSlice terrainFog, Vector4f fogColor, boolean shouldRenderSky, boolean flag);

    /**
     * This cancels the render and reruns it; Iris's own hook starts its pipeline and lets this
     * render continue.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void iris$renderWithPack(GraphicsResourceAllocator resourceAllocator, boolean renderBlockOutline,
            CameraRenderState cameraState, GpuBufferSlice terrainFog, Vector4f fogColor, boolean shouldRenderSky,
            boolean flag, CallbackInfo ci) {
        if (Iris.renderLevelWithPack(cameraState, cam -> render(resourceAllocator, renderBlockOutline, cam, terrainFog,
                fogColor, shouldRenderSky, flag))) {
            ci.cancel();
        }
    }
}
