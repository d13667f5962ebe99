#version 430 core
// The view fog (in-cloud fog, weather haze) and, blended additively, the lightning flash.
uniform vec4 FogColor;
out vec4 fragColor;

void main() {
    fragColor = FogColor;
}
