package mobius.dyclouds.mixin.optional;

import me.cortex.voxy.client.core.AbstractRenderPipeline;
import me.cortex.voxy.client.core.VoxyRenderSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Optional Voxy compat: exposes Voxy's private {@code pipeline} field.
 * Lives in the {@code optional} mixin package because it touches a class
 * that may not exist at runtime.
 */
@Mixin(value = VoxyRenderSystem.class, remap = false)
public interface VoxyRenderSystemAccessor {
    /**
     * Accessor only; the pipeline is read, never set, through this interface.
     */
    @Accessor("pipeline")
    AbstractRenderPipeline dynamicclouds$pipeline();
}
