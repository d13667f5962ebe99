// Stand-in for the game's GpuTexture: a device texture with a size per mip level.
package com.mojang.renderpearl.api.textures;

public abstract class GpuTexture implements AutoCloseable {
    private final String label;
    private final int width;
    private final int height;
    private final int mipLevels;

    protected GpuTexture(String label, int width, int height, int mipLevels) {
        this.label = label;
        this.width = width;
        this.height = height;
        this.mipLevels = mipLevels;
    }

    public String getLabel() { return label; }
    public int getWidth(int mip) { return Math.max(1, width >> mip); }
    public int getHeight(int mip) { return Math.max(1, height >> mip); }
    public int getMipLevels() { return mipLevels; }

    @Override
    public abstract void close();
}
