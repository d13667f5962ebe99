// Stand-in for Iris's map from ShaderKey to the pipeline's program objects.
package net.irisshaders.iris.pipeline.programs;

import java.util.EnumMap;
import java.util.Map;

public final class ShaderMap {
    private final Map<ShaderKey, Object> shaders = new EnumMap<>(ShaderKey.class);

    public ShaderMap(Map<ShaderKey, Object> shaders) {
        this.shaders.putAll(shaders);
    }

    public Object getShader(ShaderKey key) {
        return shaders.get(key);
    }
}
