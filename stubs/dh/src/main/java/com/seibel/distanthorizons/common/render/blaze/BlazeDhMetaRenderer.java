// Stand-in for Distant Horizons' Blaze meta renderer: renders the LOD terrain and keeps its depth texture
// in a wrapper, as the game's texture type.
package com.seibel.distanthorizons.common.render.blaze;

import org.joml.Matrix4f;

import com.mojang.renderpearl.backend.opengl.GlTexture;

import standin.lod.FarTerrain;

public final class BlazeDhMetaRenderer {
    /** Holds the LOD depth texture once the first frame has rendered. */
    public static final class DepthTextureWrapper {
        public GlTexture texture;
    }

    public final DepthTextureWrapper dhDepthTextureWrapper = new DepthTextureWrapper();
    private FarTerrain terrain;

    void render(Matrix4f lodProj, Matrix4f view, double camX, double camY, double camZ) {
        if (terrain == null) {
            terrain = new FarTerrain();
        }
        terrain.render(lodProj, view, camX, camY, camZ);
        GlTexture t = dhDepthTextureWrapper.texture;
        if (t == null || t.getWidth(0) != terrain.width() || t.getHeight(0) != terrain.height()) {
            dhDepthTextureWrapper.texture = new GlTexture("dh lod depth", terrain.depthTexture(), terrain.width(), terrain.height());
        }
    }
}
