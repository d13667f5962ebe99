// Stand-in for Distant Horizons' hook into the game's terrain drawing: the LODs render right after it.
package com.seibel.distanthorizons.common.mixin;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import com.seibel.distanthorizons.common.render.blaze.BlazeDhRenderApiDefinition;

import net.minecraft.client.renderer.TerrainRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

@Mixin(value = TerrainRenderer.class, remap = false)
public abstract class TerrainRendererMixin {
    @Inject(method = "draw", at = @At("TAIL"))
    private void distanthorizons$renderLods(ChunkSectionsToRender sections, Matrix4f proj, Matrix4f view, double camX,
            double camY, double camZ, float[] fogColor, float light, CallbackInfo ci) {
        BlazeDhRenderApiDefinition.renderFrame(proj, view, camX, camY, camZ);
    }
}
