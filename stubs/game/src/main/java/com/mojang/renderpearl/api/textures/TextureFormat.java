// Stand-in for the game's texture formats (com.mojang.renderpearl API).
package com.mojang.renderpearl.api.textures;

public enum TextureFormat {
    RGBA8(4), R32F(4), DEPTH32(4);

    private final int pixelSize;

    TextureFormat(int pixelSize) {
        this.pixelSize = pixelSize;
    }

    public int pixelSize() {
        return pixelSize;
    }
}
