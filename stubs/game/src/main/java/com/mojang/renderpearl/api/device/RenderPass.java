// Stand-in for the game's render pass (com.mojang.renderpearl API): draws into the targets it was
// created with, each with a pipeline and the buffers and textures bound to its shader resources.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTexture;

public interface RenderPass extends AutoCloseable {
    void setPipeline(RenderPipeline pipeline);

    /** Binds a uniform or storage block of the shaders by name. */
    void setUniform(String name, GpuBufferSlice slice);

    void bindSampler(String name, GpuTexture texture);

    void setVertexBuffer(GpuBufferSlice slice);

    void draw(int firstVertex, int vertexCount, int instanceCount);

    @Override
    void close();
}
