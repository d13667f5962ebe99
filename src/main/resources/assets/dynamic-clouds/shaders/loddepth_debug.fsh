#version 430 core
// Debug view of a LOD depth texture in every channel. Far terrain sits close to 1 (forward depth) or
// 0 (reverse depth), so the depth is stretched towards the nearer end to show it; the empty value
// (1 or 0) stays as it is, as debugLodDepth reads it.
uniform sampler2D LodTex;
in vec2 texCoord;
out vec4 fragColor;

void main() {
    float d = texture(LodTex, texCoord).r;
    float v = d >= 0.5 ? pow(d, 64.0) : 1.0 - pow(1.0 - d, 64.0);
    fragColor = vec4(vec3(v), 1.0);
}
