// Stand-in for Iris's PipelineManager: holds the shader pack's pipeline while a pack is in use.
package net.irisshaders.iris.pipeline;

public final class PipelineManager {
    IrisRenderingPipeline pipeline;

    /** The pack's pipeline, or null with no pack in use. */
    public WorldRenderingPipeline getPipelineNullable() {
        return pipeline;
    }

    /** Makes a pipeline over the given main target when a pack is wanted and drops it when not. */
    public IrisRenderingPipeline prepare(boolean packWanted, int mainColor, int mainDepth, int width, int height) {
        if (pipeline != null && (!packWanted || !pipeline.matches(mainColor, mainDepth, width, height))) {
            pipeline.destroy();
            pipeline = null;
        }
        if (packWanted && pipeline == null) {
            pipeline = new IrisRenderingPipeline(mainColor, mainDepth, width, height,
                    Boolean.getBoolean("iris.fallbackClouds"));
        }
        return pipeline;
    }
}
