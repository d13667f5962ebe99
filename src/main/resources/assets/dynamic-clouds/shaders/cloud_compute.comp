#version 430 core
// Chunk mesher: one invocation a cell of the GridSize grid (cells of Scale blocks from GridOrigin,
// in wind-relative cloud space); a face for each side of a cloud cell that borders air.
layout(local_size_x = 4, local_size_y = 4, local_size_z = 4) in;

// A face, 32 bytes: the cell's low corner and size, then side | layer << 3 | jaggedness * 255 << 8,
// the shade (vertical gradient times brightness) and the cloud's vertical extent there.
struct Face { vec4 cell; uint bits; float shade; float thick; float pad; };
layout(std430, binding = 0) writeonly buffer SideInfoBuffer { Face faces[]; };
layout(std430, binding = 1) buffer FaceCounter { uint faceCount; };

uniform ivec3 GridSize;
uniform vec3 GridOrigin;
uniform float Scale;
uniform int MaxFaces;
// Terrain heightfield (R32F, TerrainRes texels of TerrainCell blocks from the world corner
// TerrainOrigin); TerrainWind turns cloud space into world space.
uniform vec2 TerrainWind;
uniform float TerrainStrength;
uniform vec2 TerrainOrigin;
uniform float TerrainCell;
uniform float TerrainRes;
uniform float TerrainMargin;
uniform sampler2D TerrainTex;
// Real Life weather: layer 0 is shaped by the satellite cloud fraction (red channel) over the
// square of 2 * RegionHalfBlocks around the world point SatOrigin.
uniform float SatMode;
uniform float RegionHalfBlocks;
uniform vec2 SatOrigin;
uniform sampler2D SatCoverageTex;

#define CLOUD_SAT
#include "cloud_field.glsl"

// Cloud fraction 0..1 gives a gate of 0..2: clear sky shows nothing, overcast more than the
// layer's own coverage.
float satGate(float wx, float wz) {
    vec2 uv = (vec2(wx, wz) + TerrainWind - SatOrigin) / (2.0 * RegionHalfBlocks) + 0.5;
    if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) return 0.0;
    return 2.0 * textureLod(SatCoverageTex, uv, 0.0).r;
}

// The cell grid starts on a multiple of Scale in y too, so its cells are the ones the CPU tests.
vec3 gridOrigin() { return vec3(GridOrigin.x, floor(GridOrigin.y / Scale) * Scale, GridOrigin.z); }

// 1 + the first layer holding cloud at the cell's centre, or 0 for air.
int cellLayer(ivec3 g, out float colThick) {
    vec3 c = gridOrigin() + (vec3(g) + 0.5) * Scale;
    colThick = 0.0;
    if (TerrainStrength > 0.0) {
        // Cells inside the terrain and its clearance are carved out of the cloud.
        vec2 uv = (c.xz + TerrainWind - TerrainOrigin) / (TerrainCell * TerrainRes);
        if (all(greaterThanEqual(uv, vec2(0.0))) && all(lessThan(uv, vec2(1.0)))
                && c.y < textureLod(TerrainTex, uv, 0.0).r + TerrainMargin * min(TerrainStrength, 1.0)) return 0;
    }
    for (int i = 0; i < LayerCount; i++) {
        if (layerCloud(i, c.x, c.y, c.z, TerrainWind, colThick)) return i + 1;
    }
    return 0;
}

// The work group's 4x4x4 cells and their face neighbours, tested once each.
shared int sLayer[6][6][6];
shared float sThick[4][4][4];

const ivec3 DIRS[6] = ivec3[](ivec3(-1, 0, 0), ivec3(1, 0, 0), ivec3(0, -1, 0), ivec3(0, 1, 0), ivec3(0, 0, -1), ivec3(0, 0, 1));

void main() {
    ivec3 groupBase = ivec3(gl_WorkGroupID) * 4;
    for (uint i = gl_LocalInvocationIndex; i < 216u; i += 64u) {
        ivec3 s = ivec3(i % 6u, (i / 6u) % 6u, i / 36u);
        bvec3 halo = bvec3(s.x == 0 || s.x == 5, s.y == 0 || s.y == 5, s.z == 0 || s.z == 5);
        int haloAxes = int(halo.x) + int(halo.y) + int(halo.z);
        if (haloAxes > 1) continue; // edges and corners: no face neighbour of any cell
        float th;
        sLayer[s.x][s.y][s.z] = cellLayer(groupBase + s - 1, th);
        if (haloAxes == 0) sThick[s.x - 1][s.y - 1][s.z - 1] = th;
    }
    barrier();
    ivec3 g = ivec3(gl_GlobalInvocationID);
    if (any(greaterThanEqual(g, GridSize))) return;
    ivec3 l = ivec3(gl_LocalInvocationID) + 1;
    int layer = sLayer[l.x][l.y][l.z] - 1;
    if (layer < 0) return;
    int n = 0;
    int open[6];
    for (int d = 0; d < 6; d++) {
        ivec3 q = l + DIRS[d];
        if (sLayer[q.x][q.y][q.z] == 0) open[n++] = d;
    }
    if (n == 0) return;
    uint at = atomicAdd(faceCount, uint(n));
    vec3 lo = gridOrigin() + vec3(g) * Scale;
    int o = layer * 12;
    float shade = gradientShade(layer, lo.y + 0.5 * Scale) * LayerData[o + 9];
    uint jag = uint(clamp(LayerData[o + 11], 0.0, 1.0) * 255.0 + 0.5);
    float thick = sThick[l.x - 1][l.y - 1][l.z - 1];
    for (int k = 0; k < n; k++) {
        if (at + uint(k) >= uint(MaxFaces)) break;
        uint bits = uint(open[k]) | (uint(layer) << 3) | (jag << 8);
        faces[at + uint(k)] = Face(vec4(lo, Scale), bits, shade, thick, 0.0);
    }
}
