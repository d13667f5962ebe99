package mobius.dyclouds.mixin.optional;

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.pipeline.programs.ExtendedShader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Optional Iris compat: exposes the framebuffers Iris's clouds program writes to. Lives in the
 * {@code optional} mixin package because Iris may be absent.
 */
@Mixin(value = ExtendedShader.class, remap = false)
public interface ExtendedShaderAccessor {
    /**
     * These are Iris's own field names, taken as they stand because remapping is off. The accessor
     * stops matching if Iris renames a field.
     */
    @Accessor("writingToBeforeTranslucent")
    GlFramebuffer getWritingToBeforeTranslucent();

    @Accessor("writingToAfterTranslucent")
    GlFramebuffer getWritingToAfterTranslucent();
}
