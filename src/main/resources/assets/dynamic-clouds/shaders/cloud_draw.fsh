#version 430 core
// Lights a cloud face with its layer's sun and ambient colours; the edges of the cloud turn
// translucent (LayerEdge) where the cloud is thinner than LayerFade blocks, as measured by the
// thickness pre-pass (CloudThickTex) or, without it, by the face's own column.
#define LOD_TEST
#include "cloud_field.glsl"

#ifdef UNIFORM_BLOCKS
#include "cloud_info.glsl"
#else
uniform vec3 SunDir;
uniform float LayerSun[18];
uniform float LayerAmbient[18];
uniform float LayerOpacity[6];
uniform float LayerEdge[6];
#endif
uniform float LayerFade[6];
uniform int ThickOn;
uniform sampler2D CloudThickTex;

in vec3 vNormal;
flat in int vLayer;
in float vShade;
in float vThick;
in float vGrow;
in vec3 vViewPos;
out vec4 fragColor;

void main() {
    if (lodHidden(vViewPos)) discard;
    int l = vLayer;
    vec3 sun = vec3(LayerSun[l * 3], LayerSun[l * 3 + 1], LayerSun[l * 3 + 2]);
    vec3 amb = vec3(LayerAmbient[l * 3], LayerAmbient[l * 3 + 1], LayerAmbient[l * 3 + 2]);
    float diffuse = max(dot(vNormal, SunDir), 0.0);
    // Tops take the open sky, bases are shaded.
    float sky = mix(0.7, 1.05, vNormal.y * 0.5 + 0.5);
    vec3 col = (amb * sky + sun * diffuse * 0.45) * vShade;
    float thick = ThickOn == 1 ? texelFetch(CloudThickTex, ivec2(gl_FragCoord.xy), 0).r : vThick;
    float edge = mix(LayerEdge[l], 1.0, sstep(0.0, LayerFade[l], thick));
    float alpha = LayerOpacity[l] * edge * vGrow;
    if (alpha <= 0.003) discard;
    fragColor = vec4(min(col, vec3(1.0)), alpha);
}
