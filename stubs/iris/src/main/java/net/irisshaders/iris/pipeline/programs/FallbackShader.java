// Stand-in for Iris's FallbackShader: the program a pack gets where it has none of its own, with the same two framebuffers.
package net.irisshaders.iris.pipeline.programs;

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;

public class FallbackShader {
    private final GlFramebuffer writingToBeforeTranslucent;
    private final GlFramebuffer writingToAfterTranslucent;

    public FallbackShader(GlFramebuffer writingToBeforeTranslucent, GlFramebuffer writingToAfterTranslucent) {
        this.writingToBeforeTranslucent = writingToBeforeTranslucent;
        this.writingToAfterTranslucent = writingToAfterTranslucent;
    }
}
