#version 430 core
// Shadow coverage map: one texel an invocation, TexelSize blocks from the cloud-space corner
// Origin, sampled at its centre. Each channel holds one layer's silhouette field c
// (CloudNoise.layerFieldC) as 0.5 + 2c, so c = 0, the cloud's outline, sits at 0.5 and the
// linear filter finds it between texels.
layout(local_size_x = 8, local_size_y = 8) in;
layout(rgba8, binding = 0) writeonly uniform image2D CoverageImage;

uniform vec2 Origin;
uniform float TexelSize;
uniform vec2 WindOffset;

#include "cloud_field.glsl"

void main() {
    ivec2 t = ivec2(gl_GlobalInvocationID.xy);
    if (any(greaterThanEqual(t, imageSize(CoverageImage)))) return;
    vec2 p = Origin + (vec2(t) + 0.5) * TexelSize;
    vec4 v = vec4(0.0);
    for (int i = 0; i < LayerCount && i < 4; i++) v[i] = clamp(0.5 + 2.0 * layerFieldC(i, p.x, p.y, WindOffset), 0.0, 1.0);
    imageStore(CoverageImage, t, v);
}
