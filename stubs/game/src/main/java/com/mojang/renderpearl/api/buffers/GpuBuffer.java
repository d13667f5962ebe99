// Stand-in for the game's device buffer (com.mojang.renderpearl API): a block of device memory
// of a fixed size with usage flags, written through CommandEncoder.writeToBuffer.
package com.mojang.renderpearl.api.buffers;

public abstract class GpuBuffer implements AutoCloseable {
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_VERTEX = 2;
    public static final int USAGE_UNIFORM = 4;
    /** Read by shaders as a storage block (per-instance data for instanced draws). */
    public static final int USAGE_STORAGE = 8;

    private final int usage;
    private final long size;

    protected GpuBuffer(int usage, long size) {
        this.usage = usage;
        this.size = size;
    }

    public int usage() {
        return usage;
    }

    public long size() {
        return size;
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size) {
            throw new IllegalArgumentException("slice " + offset + "+" + length + " outside buffer of " + size);
        }
        return new GpuBufferSlice(this, offset, length);
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    public abstract boolean isClosed();

    @Override
    public abstract void close();
}
