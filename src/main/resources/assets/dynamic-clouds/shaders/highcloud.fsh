#version 430 core
// Cirrus streaks on the flat sheet: the veil and fibre pattern of the cirriform morphology
// (CloudNoise.layerCloud, morph 4), stretched along x, gated by the weather band, faded out
// towards the edge of the reach.
#define LOD_TEST
#include "cloud_field.glsl"

#ifdef UNIFORM_BLOCKS
#include "cirrus_info.glsl"
#else
uniform float Footprint;
uniform float Coverage;
uniform float Stretch;
uniform float Seed;
uniform float Brightness;
uniform float Opacity;
uniform vec3 SunColor;
uniform vec3 AmbientColor;
uniform float FadeStart;
uniform float FadeEnd;
uniform vec2 CamCenter;
#endif
uniform float CirrusBandLo;
uniform float CirrusBandHi;

in vec2 vCloudXZ;
in vec3 vViewPos;
out vec4 fragColor;

void main() {
    float fade = 1.0 - sstep(FadeStart, FadeEnd, length(vCloudXZ - CamCenter));
    if (fade <= 0.0 || lodHidden(vViewPos)) discard;
    float gate = 1.0;
    if (RegionScale > 0.0 && !(CirrusBandLo < -8.0 && CirrusBandHi > 8.0)) {
        float p = weatherPotential(vCloudXZ.x, vCloudXZ.y);
        gate = sstep(CirrusBandLo - 0.10, CirrusBandLo + 0.10, p) * (1.0 - sstep(CirrusBandHi - 0.10, CirrusBandHi + 0.10, p));
    }
    float cov = dcCoverage01(Coverage) * gate;
    if (cov <= 0.002) discard;
    float qx = vCloudXZ.x / (Footprint * Stretch), qy = vCloudXZ.y / Footprint;
    qx += 0.6 * snoise(qx * 0.4, qy * 2.6, Seed);
    float fibre = clamp01(1.0 - abs(dcfbm2(qx * 2.2, qy * 0.5, Seed)));
    float d = mix(dcperlinFBM(vec3(qx, qy, Seed)), fibre * fibre, 0.5);
    float density = sstep(1.0 - cov, 1.0 - cov + 0.2, d);
    float alpha = Opacity * density * fade;
    if (alpha <= 0.003) discard;
    fragColor = vec4(min((AmbientColor + SunColor * 0.4) * Brightness, vec3(1.0)), alpha);
}
