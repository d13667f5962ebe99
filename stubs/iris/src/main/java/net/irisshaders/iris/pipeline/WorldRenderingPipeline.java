// Stand-in for Iris's rendering pipeline interface.
package net.irisshaders.iris.pipeline;

public interface WorldRenderingPipeline {
    void destroy();
}
