#version 430 core
// Debug view of a LOD depth texture: the raw depth in every channel.
uniform sampler2D LodTex;
in vec2 texCoord;
out vec4 fragColor;

void main() {
    fragColor = vec4(vec3(texture(LodTex, texCoord).r), 1.0);
}
