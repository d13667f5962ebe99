// Stand-in for the game's RenderSystem: the device and the model-view matrix of the pass being drawn.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

import com.mojang.renderpearl.api.device.GpuDevice;

public final class RenderSystem {
    private static GpuDevice device;
    private static final Matrix4f modelView = new Matrix4f();

    private RenderSystem() {}

    public static void initRenderer(GpuDevice d) { device = d; }

    public static GpuDevice tryGetDevice() { return device; }

    public static GpuDevice getDevice() {
        if (device == null) throw new IllegalStateException("Can't getDevice() before it was initialized");
        return device;
    }

    public static Matrix4fc getModelViewMatrix() { return modelView; }

    public static Matrix4f getModelViewMatrixCopy() { return new Matrix4f(modelView); }

    public static void setModelViewMatrix(Matrix4fc m) { modelView.set(m); }
}
