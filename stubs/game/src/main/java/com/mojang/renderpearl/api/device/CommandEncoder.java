// Stand-in for the game's command encoder (com.mojang.renderpearl API): uploads and render passes.
package com.mojang.renderpearl.api.device;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTexture;

public interface CommandEncoder {
    /** Copies the remaining bytes of data into the slice (at most its length). */
    void writeToBuffer(GpuBufferSlice slice, ByteBuffer data);

    /** Replaces the whole texture's texels (rows of width × pixel size bytes, row 0 first). */
    void writeToTexture(GpuTexture texture, ByteBuffer data);

    /** A pass drawing into colour (and depth when not null), loading what they hold. */
    RenderPass createRenderPass(Supplier<String> label, GpuTexture colour, GpuTexture depth);
}
