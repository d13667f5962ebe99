#version 430 core
// The cirrus sheet: a square of 2 * Radius around the cloud-space camera at CirrusY, from six
// vertices of an empty vertex array.
#ifdef UNIFORM_BLOCKS
#include "cirrus_info.glsl"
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
