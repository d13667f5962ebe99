// Stand-in for the game's GlTexture: a GpuTexture backed by a GL texture object.
package com.mojang.renderpearl.backend.opengl;

import org.lwjgl.opengl.GL11;

import com.mojang.renderpearl.api.textures.GpuTexture;

public class GlTexture extends GpuTexture {
    private final int id;
    private boolean closed;

    public GlTexture(String label, int id, int width, int height) {
        super(label, width, height, 1);
        this.id = id;
    }

    public int glId() { return id; }

    @Override
    public void close() {
        if (!closed) GL11.glDeleteTextures(id);
        closed = true;
    }
}
