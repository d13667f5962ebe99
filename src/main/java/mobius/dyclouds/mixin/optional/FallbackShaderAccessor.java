package mobius.dyclouds.mixin.optional;

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.pipeline.programs.FallbackShader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Optional Iris compat: the same framebuffers on Iris's fallback clouds program. Lives in the
 * {@code optional} mixin package because Iris may be absent.
 */
@Mixin(value = FallbackShader.class, remap = false)
public interface FallbackShaderAccessor {
    /**
     * These are Iris's own field names, taken as they stand because remapping is off. The accessor
     * stops matching if Iris renames a field.
     */
    @Accessor("writingToBeforeTranslucent")
    GlFramebuffer getWritingToBeforeTranslucent();

    @Accessor("writingToAfterTranslucent")
    GlFramebuffer getWritingToAfterTranslucent();
}
