// Stand-in for the game's GpuDevice: the graphics device the game renders through.
package com.mojang.renderpearl.api.device;

import java.util.function.Supplier;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.TextureFormat;

public interface GpuDevice {
    DeviceInfo getDeviceInfo();

    /** A buffer of size bytes with GpuBuffer.USAGE_* flags (the non-GL device's API). */
    default GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        throw new UnsupportedOperationException("createBuffer on " + getDeviceInfo().backendName());
    }

    default GpuTexture createTexture(Supplier<String> label, TextureFormat format, int width, int height) {
        throw new UnsupportedOperationException("createTexture on " + getDeviceInfo().backendName());
    }

    default CommandEncoder createCommandEncoder() {
        throw new UnsupportedOperationException("createCommandEncoder on " + getDeviceInfo().backendName());
    }

    /** Frees what the device holds when the game stops. */
    default void close() {
    }
}
