#version 430 core
// The cirrus sheet: a square of 2 * Radius around the cloud-space camera at CirrusY, from six
// vertices of an empty vertex array.
#ifdef UNIFORM_BLOCKS
// The device path's block (VulkanCloudRenderer.drawChunks), member for member as it packs them
layout(std140) uniform CirrusInfo {
    mat4 ProjMat;
    mat4 ModelViewMat;
    vec2 CamCenter;
    float Radius;
    float CirrusY;
    float Footprint;
    float Coverage;
    float Stretch;
    float Seed;
    float Brightness;
    float Opacity;
    vec3 SunColor;
    vec3 AmbientColor;
    float FadeStart;
    float FadeEnd;
};
#else
uniform mat4 ProjMat;
uniform mat4 ModelViewMat;
uniform vec2 CamCenter;
uniform float CirrusY;
uniform float Radius;
#endif

out vec2 vCloudXZ;
out vec3 vViewPos;

const vec2 CORNERS[6] = vec2[](vec2(-1, -1), vec2(1, -1), vec2(1, 1), vec2(-1, -1), vec2(1, 1), vec2(-1, 1));

void main() {
    vec2 xz = CamCenter + CORNERS[gl_VertexID] * Radius;
    vCloudXZ = xz;
    vec4 view = ModelViewMat * vec4(xz.x, CirrusY, xz.y, 1.0);
    vViewPos = view.xyz;
    gl_Position = ProjMat * view;
}
