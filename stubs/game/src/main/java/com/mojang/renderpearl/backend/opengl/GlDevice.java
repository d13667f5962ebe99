// Stand-in for the game's OpenGL device: reports the GL backend with a [0, 1] clip depth range.
package com.mojang.renderpearl.backend.opengl;

import org.lwjgl.opengl.GL11;

import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;

public class GlDevice implements GpuDevice {
    private final DeviceInfo info = new DeviceInfo("OpenGL", GL11.glGetString(GL11.GL_RENDERER), true);

    @Override
    public DeviceInfo getDeviceInfo() { return info; }
}
