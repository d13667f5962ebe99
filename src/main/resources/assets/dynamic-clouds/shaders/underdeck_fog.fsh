#version 430 core
// Weather fog under the deck: the part of each view ray that lies below the deck bottom, past
// FogStartDist, fogs the scene (the sky counts as far away).
uniform sampler2D DepthSampler;
uniform float DepthZeroToOne;
uniform mat4 InvViewProj;     // clip space to camera-relative world space
uniform float DeckBottomRel;  // deck bottom height above the camera (negative: camera above it)
uniform float FogStartDist;
uniform vec3 FogColor;
uniform float FogDensity;
uniform float MaxFog;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    float d = texture(DepthSampler, texCoord).r;
    bool sky = d >= 1.0 || d <= 0.0;
    float z = sky ? (DepthZeroToOne > 0.5 ? 0.5 : 0.0) : (DepthZeroToOne > 0.5 ? d : d * 2.0 - 1.0);
    vec4 w = InvViewProj * vec4(texCoord * 2.0 - 1.0, z, 1.0);
    vec3 rel = w.xyz / w.w;
    vec3 dir = normalize(rel);
    float dist = sky ? 1e6 : length(rel);
    float below;
    if (DeckBottomRel > 0.0) below = dir.y > 1e-4 ? min(dist, DeckBottomRel / dir.y) : dist;
    else below = dir.y < -1e-4 ? max(0.0, dist - DeckBottomRel / dir.y) : 0.0;
    float fog = min(MaxFog, 1.0 - exp(-FogDensity * max(0.0, below - FogStartDist)));
    fragColor = vec4(FogColor, fog);
}
