// Stand-in for Voxy's hook into the game's terrain drawing: the LOD terrain renders right after it.
package me.cortex.voxy.client.mixin;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import me.cortex.voxy.client.core.VoxyRenderSystem;

import net.minecraft.client.renderer.TerrainRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

@Mixin(value = TerrainRenderer.class, remap = false)
public abstract class TerrainRendererMixin {
    @Inject(method = "draw", at = @At("TAIL"))
    private void voxy$renderLods(ChunkSectionsToRender sections, Matrix4f proj, Matrix4f view, double camX,
            double camY, double camZ, float[] fogColor, float light, CallbackInfo ci) {
        VoxyRenderSystem.renderFrame(proj, view, camX, camY, camZ);
    }
}
