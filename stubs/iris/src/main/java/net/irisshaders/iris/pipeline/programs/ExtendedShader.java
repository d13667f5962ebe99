// Stand-in for Iris's ExtendedShader: a pack program and the framebuffers it writes to before and after translucents.
package net.irisshaders.iris.pipeline.programs;

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;

public class ExtendedShader {
    private final GlFramebuffer writingToBeforeTranslucent;
    private final GlFramebuffer writingToAfterTranslucent;

    public ExtendedShader(GlFramebuffer writingToBeforeTranslucent, GlFramebuffer writingToAfterTranslucent) {
        this.writingToBeforeTranslucent = writingToBeforeTranslucent;
        this.writingToAfterTranslucent = writingToAfterTranslucent;
    }
}
