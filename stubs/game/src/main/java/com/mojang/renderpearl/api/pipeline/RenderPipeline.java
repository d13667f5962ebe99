// Stand-in for the game's render pipeline (com.mojang.renderpearl API): the shaders a draw runs
// and the fixed state around them. vertexStride 0 means no vertex buffer (vertices from the index).
package com.mojang.renderpearl.api.pipeline;

import java.util.List;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location, Identifier vertexShader, Identifier fragmentShader,
                             List<String> defines, Blend blend, boolean depthTest, boolean depthWrite,
                             int vertexStride) {
    public enum Blend { NONE, TRANSLUCENT, ADDITIVE, MULTIPLY }
}
