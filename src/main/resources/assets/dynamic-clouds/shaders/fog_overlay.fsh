#version 430 core
// The view fog (in-cloud fog, weather haze) and, blended additively, the lightning flash.
#ifdef UNIFORM_BLOCKS
layout(std140) uniform FogInfo { vec4 FogColor; }; // the device path's block (VulkanCloudRenderer.drawOverlay)
#else
uniform vec4 FogColor;
#endif
out vec4 fragColor;

void main() {
    fragColor = FogColor;
}
