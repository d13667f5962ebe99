// Stand-in for Iris's public API: whether a shader pack is in use and whether the shadow pass is rendering.
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return Iris.getPipelineManager().getPipelineNullable() != null;
    }

    public boolean isRenderingShadowPass() {
        return Iris.renderingShadowPass;
    }
}
