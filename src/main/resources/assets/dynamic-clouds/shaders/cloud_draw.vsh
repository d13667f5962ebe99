#version 430 core
// One instance a cloud face from the chunk's SideInfoBuffer (see cloud_compute.comp), drawn as
// the unit quad at attribute 0; with COMPAT_DRAW (the device path's compat draw) one vertex a
// corner, each vertex the face's 32 bytes and then its quad corner.
struct Face { vec4 cell; uint bits; float shade; float thick; float pad; };
#ifdef COMPAT_DRAW
layout(location = 0) in vec4 FaceCell;
layout(location = 1) in uint FaceBits;
layout(location = 2) in float FaceShade;
layout(location = 3) in float FaceThick;
layout(location = 4) in vec2 Corner;
#define FACE Face(FaceCell, FaceBits, FaceShade, FaceThick, 0.0)
#else
layout(location = 0) in vec2 Corner;
layout(std430, binding = 0) readonly buffer SideInfoBuffer { Face faces[]; };
#define FACE faces[gl_InstanceID]
#endif

#ifdef UNIFORM_BLOCKS
#include "cloud_info.glsl"
layout(std140) uniform ChunkInfo { float TerrainStrength; };
#else
uniform mat4 ProjMat;
uniform mat4 ModelViewMat;   // cloud space to view space (wind minus camera included)
uniform float GrowFactor;    // crossfade: 0..1 as the field grows in, 1..0 as it fades out
uniform float LayerDeck[6];  // mid height of each layer, where a growing field starts
uniform vec3 WindOffset;     // cloud space to world space
// Terrain push (chunks near the camera): vertices within TerrainMargin of the heightfield move
// out of it along its normal, at most TerrainMaxPush, scaled by TerrainStrength; stuck clouds stay
// pressed against the slope.
uniform float TerrainStrength;
uniform vec3 TerrainOrigin;
uniform float TerrainCell;
uniform float TerrainRes;
uniform float TerrainMargin;
uniform float TerrainMaxPush;
#endif
uniform sampler2D TerrainTex;
uniform int StuckCount;
uniform float StuckData[128];

out vec3 vNormal;
flat out int vLayer;
out float vShade;
out float vThick;
out float vGrow;
out vec3 vViewPos;

const vec3 NORMALS[6] = vec3[](vec3(-1, 0, 0), vec3(1, 0, 0), vec3(0, -1, 0), vec3(0, 1, 0), vec3(0, 0, -1), vec3(0, 0, 1));

float terrainHeight(vec2 world) {
    vec2 uv = (world - TerrainOrigin.xz) / (TerrainCell * TerrainRes);
    if (any(lessThan(uv, vec2(0.0))) || any(greaterThanEqual(uv, vec2(1.0)))) return -1e9;
    return textureLod(TerrainTex, uv, 0.0).r;
}

bool stuckAt(vec2 world) {
    for (int i = 0; i < StuckCount; i++) {
        int o = i * 8;
        vec2 d = world - vec2(StuckData[o] + StuckData[o + 3], StuckData[o + 1] + StuckData[o + 4]);
        if (dot(d, d) < StuckData[o + 2] * StuckData[o + 2]) return true;
    }
    return false;
}

void main() {
    Face f = FACE;
    int side = int(f.bits & 7u);
    vLayer = int((f.bits >> 3) & 7u);
    float jag = float(f.bits >> 8) / 255.0;
    float size = f.cell.w;
    int axis = side >> 1;
    // The face's plane on its axis, the quad spanning the other two.
    vec3 p = f.cell.xyz;
    p[axis] += (side & 1) == 1 ? size : 0.0;
    int u = axis == 0 ? 1 : 0, v = axis == 2 ? 1 : 2;
    p[u] += Corner.x * size;
    p[v] += Corner.y * size;
    // Jagged outlines: each vertex wavers sideways by a hash of its own position, so faces that
    // share it stay joined.
    if (jag > 0.0) {
        vec2 h = fract(sin(vec2(dot(p, vec3(12.9898, 78.233, 37.719)), dot(p, vec3(39.346, 11.135, 83.155)))) * 43758.5453);
        p.xz += (h - 0.5) * 2.0 * jag * size;
    }
    float deck = LayerDeck[vLayer];
    p.y = deck + (p.y - deck) * GrowFactor;
    if (TerrainStrength > 0.0) {
        vec2 w = p.xz + WindOffset.xz;
        float hgt = terrainHeight(w);
        float pen = hgt + TerrainMargin - p.y;
        if (pen > 0.0 && !stuckAt(w)) {
            float e = TerrainCell;
            vec3 n = normalize(vec3(terrainHeight(w - vec2(e, 0.0)) - terrainHeight(w + vec2(e, 0.0)), 2.0 * e,
                    terrainHeight(w - vec2(0.0, e)) - terrainHeight(w + vec2(0.0, e))));
            // The shortest way out: up over flat ground, sideways off a steep slope.
            p += n * min(pen * n.y, TerrainMaxPush) * TerrainStrength;
        }
    }
    vNormal = NORMALS[side];
    vShade = f.shade;
    vThick = f.thick;
    vGrow = GrowFactor;
    vec4 view = ModelViewMat * vec4(p, 1.0);
    vViewPos = view.xyz;
    gl_Position = ProjMat * view;
}
