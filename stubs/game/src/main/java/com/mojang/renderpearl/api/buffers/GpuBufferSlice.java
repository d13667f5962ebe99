// Stand-in for the game's GpuBufferSlice: a range of a GPU buffer (the level render's fog uniforms).
package com.mojang.renderpearl.api.buffers;

public class GpuBufferSlice {
    private final GpuBuffer buffer;
    private final long offset;
    private final long length;

    public GpuBufferSlice(long offset, long length) {
        this(null, offset, length);
    }

    public GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    /** The buffer the range lies in (GpuBuffer.slice). */
    public GpuBuffer buffer() { return buffer; }

    public long offset() { return offset; }
    public long length() { return length; }
}
