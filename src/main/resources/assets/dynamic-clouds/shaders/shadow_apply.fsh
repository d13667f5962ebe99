#version 430 core
// Cloud shadows: each scene point below the clouds looks along the sun to each layer's mid
// height and darkens by the layer's silhouette in the coverage map (a channel a layer, the field
// value c stored as 0.5 + 2c). The output multiplies the scene colour.
uniform sampler2D DepthSampler;
uniform sampler2D CoverageMap;
#ifdef UNIFORM_BLOCKS
// The device path's block (VulkanCloudRenderer.drawShadows), member for member as it packs them
layout(std140) uniform ShadowInfo {
    mat4 InvViewProj;
    vec3 CameraPos;
    vec2 WindOffset;
    vec2 CoverageOrigin;
    float CoverageSpan;
    vec3 SunDir;
    float ShadowStrength;
    float FadeEnd;
    int LayerCount;
    float LayerBaseY[4];
    float LayerMidY[4];
    float LowestBase;
    int Debug;
    float DepthZeroToOne;
};
#else
uniform float DepthZeroToOne;
uniform mat4 InvViewProj;       // clip space to camera-relative world space
uniform vec3 CameraPos;
uniform vec2 WindOffset;        // cloud space = world space - WindOffset
uniform vec2 CoverageOrigin;    // cloud-space corner of the map
uniform float CoverageSpan;
uniform vec3 SunDir;
uniform float ShadowStrength;
uniform float FadeEnd;          // horizontal distance at which the shadows are gone
uniform int LayerCount;
uniform float LayerBaseY[4];    // -1e9: the layer casts no shadow
uniform float LayerMidY[4];
uniform float LowestBase;
uniform int Debug;              // 1: the shadow term alone, 2: the first layer's coverage channel
#endif

in vec2 texCoord;
out vec4 fragColor;

void main() {
    float d = texture(DepthSampler, texCoord).r;
    if (d >= 1.0 || d <= 0.0) { // sky
        fragColor = Debug > 0 ? vec4(0.0, 0.0, 0.3, 1.0) : vec4(1.0);
        return;
    }
    vec4 w = InvViewProj * vec4(texCoord * 2.0 - 1.0, DepthZeroToOne > 0.5 ? d : d * 2.0 - 1.0, 1.0);
    vec3 rel = w.xyz / w.w;
    vec3 p = CameraPos + rel;
    float lit = 1.0, raw = 0.0;
    if (p.y < LowestBase) {
        for (int i = 0; i < LayerCount && i < 4; i++) {
            if (LayerBaseY[i] < -1e8 || p.y >= LayerBaseY[i]) continue;
            vec3 q = p + SunDir * ((LayerMidY[i] - p.y) / max(SunDir.y, 0.05));
            vec2 uv = (q.xz - WindOffset - CoverageOrigin) / CoverageSpan;
            if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) continue;
            float v = texture(CoverageMap, uv)[i];
            if (i == 0) raw = v;
            lit *= 1.0 - smoothstep(0.5, 0.7, v);
        }
    }
    float fade = 1.0 - smoothstep(FadeEnd * 0.6, FadeEnd, length(rel.xz));
    float shade = 1.0 - ShadowStrength * (1.0 - lit) * fade;
    if (Debug == 1) fragColor = vec4(vec3(lit), 1.0);
    else if (Debug >= 2) fragColor = vec4(raw, raw, raw, 1.0);
    else fragColor = vec4(vec3(shade), 1.0);
}
