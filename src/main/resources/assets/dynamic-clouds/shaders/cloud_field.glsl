// The cloud test of CloudNoise (client/render/CloudNoise.java), ported line for line so that the
// GPU field and the CPU samples agree: keep the two in step. Included by the mesher, the shadow
// coverage map and the cirrus sheet.
uniform float LayerData[72]; // 12 floats a layer: base, footprint, coverage, thickness, plumpness,
                             // detail, baseRagged, stretch, gradient, brightness, morph, jagged
#ifndef UNIFORM_BLOCKS // the device path's CloudInfo holds it
uniform int LayerCount;
#endif
uniform float EvoTime;
uniform float RegionScale;
uniform float LayerBandLo[6];
uniform float LayerBandHi[6];
uniform float ScenicMode;
uniform vec2 ScenicAnchor;
uniform int ScenicPlaceCount;
uniform float ScenicBaseW[6];
uniform float ScenicPlace[128]; // 8 floats a placement: kind, layer, px, pz, p0, p1, keep, weight
uniform int StuckCount;
uniform float StuckData[128];   // 8 floats a stuck cloud: x, z, radius, warpX, warpZ, shift, evaporation, -

float fract289(float x) { return x - floor(x * (1.0 / 289.0)) * 289.0; }
vec4 permute(vec4 x) { return vec4(fract289(((x.x * 34.0) + 10.0) * x.x), fract289(((x.y * 34.0) + 10.0) * x.y),
        fract289(((x.z * 34.0) + 10.0) * x.z), fract289(((x.w * 34.0) + 10.0) * x.w)); }
float taylorInvSqrt(float r) { return 1.79284291400159 - 0.85373472095314 * r; }
// CloudNoise's smoothstep: clamped, and defined for any edge order.
float sstep(float e0, float e1, float x) { float t = clamp((x - e0) / (e1 - e0), 0.0, 1.0); return t * t * (3.0 - 2.0 * t); }
float clamp01(float x) { return clamp(x, 0.0, 1.0); }

float snoise(vec3 v) {
    const float Cx = 1.0 / 6.0, Cy = 1.0 / 3.0;
    float dotYYY = (v.x + v.y + v.z) * Cy;
    vec3 i = floor(v + dotYYY);
    float dotXXX = (i.x + i.y + i.z) * Cx;
    vec3 x0 = v - i + dotXXX;
    vec3 g = step(x0.yzx, x0.xyz);
    vec3 l = 1.0 - g;
    vec3 i1 = min(g, l.zxy), i2 = max(g, l.zxy);
    vec3 x1 = x0 - i1 + Cx, x2 = x0 - i2 + Cy, x3 = x0 - 0.5;
    i = vec3(fract289(i.x), fract289(i.y), fract289(i.z));
    vec4 p = permute(permute(permute(i.z + vec4(0.0, i1.z, i2.z, 1.0)) + (i.y + vec4(0.0, i1.y, i2.y, 1.0)))
            + (i.x + vec4(0.0, i1.x, i2.x, 1.0)));
    const vec3 ns = vec3(0.28571429, -0.92857143, 0.14285714);
    vec4 j = p - 49.0 * floor(p * ns.z * ns.z);
    vec4 x_ = floor(j * ns.z);
    vec4 y_ = floor(j - 7.0 * x_);
    vec4 x = x_ * ns.x + ns.y, y = y_ * ns.x + ns.y;
    vec4 h = 1.0 - abs(x) - abs(y);
    vec4 b0 = vec4(x.xy, y.xy), b1 = vec4(x.zw, y.zw);
    vec4 s0 = floor(b0) * 2.0 + 1.0, s1 = floor(b1) * 2.0 + 1.0;
    vec4 sh = -step(h, vec4(0.0));
    vec4 a0 = b0.xzyw + s0.xzyw * sh.xxyy, a1 = b1.xzyw + s1.xzyw * sh.zzww;
    vec3 p0 = vec3(a0.xy, h.x), p1 = vec3(a0.zw, h.y), p2 = vec3(a1.xy, h.z), p3 = vec3(a1.zw, h.w);
    p0 *= taylorInvSqrt(dot(p0, p0));
    p1 *= taylorInvSqrt(dot(p1, p1));
    p2 *= taylorInvSqrt(dot(p2, p2));
    p3 *= taylorInvSqrt(dot(p3, p3));
    vec4 m = max(0.5 - vec4(dot(x0, x0), dot(x1, x1), dot(x2, x2), dot(x3, x3)), 0.0);
    m = m * m;
    return 105.0 * dot(m * m, vec4(dot(p0, x0), dot(p1, x1), dot(p2, x2), dot(p3, x3)));
}
float snoise(float x, float y, float z) { return snoise(vec3(x, y, z)); }

float dcremap(float v, float a, float b, float c, float d) {
    return c + (clamp(v, min(a, b), max(a, b)) - a) / (b - a) * (d - c);
}
float dcperlinFBM(vec3 p) {
    float f = 0.5333 * snoise(p) + 0.2667 * snoise(p * 2.03 + 11.0) + 0.1333 * snoise(p * 4.01 + 23.0);
    return clamp01(f * 0.5 + 0.5);
}
vec3 dchash33(vec3 p) {
    p = fract(p * vec3(0.1031, 0.1030, 0.0973));
    float d = p.x * (p.y + 33.33) + p.y * (p.x + 33.33) + p.z * (p.z + 33.33);
    p += d;
    return fract(vec3((p.x + p.y) * p.z, (p.x + p.x) * p.y, (p.y + p.x) * p.x));
}
float dcworley3(vec3 p) {
    vec3 i = floor(p), f = p - i;
    float d = 1.0;
    for (int z = -1; z <= 1; z++) for (int y = -1; y <= 1; y++) for (int x = -1; x <= 1; x++) {
        vec3 o = vec3(x, y, z);
        vec3 r = o + dchash33(i + o) - f;
        d = min(d, dot(r, r));
    }
    return sqrt(d);
}
float dcperlinWorley(vec3 p) {
    return clamp01(dcremap(dcperlinFBM(p), (1.0 - dcworley3(p)) - 1.0, 1.0, 0.0, 1.0));
}
float dcvertEnv(int kind, float h, float c) {
    if (kind == 0) return sstep(0.0, 0.08, h) * (1.0 - sstep(0.82, 1.03, h));
    if (kind == 1) { float top = 0.28 + c * 0.45; return sstep(0.0, 0.06, h) * (1.0 - sstep(top - 0.22, top, h)); }
    if (kind == 3) { float top = 0.30 + c * 0.85; return sstep(0.0, 0.05, h) * (1.0 - sstep(top - 0.30, top, h)); }
    float top = 0.22 + c * 0.85;
    return sstep(0.0, 0.05, h) * (1.0 - sstep(top - 0.28, top, h));
}
float dccloudDensity(vec3 w, float footprint, float stretch, float cov01, int kind, float h, float seed, float erode) {
    vec3 p = vec3(w.x / (footprint * stretch), w.y / footprint, w.z / footprint) + seed;
    float c = dcremap(dcperlinWorley(p), 1.0 - cov01, 1.0, 0.0, 1.0);
    if (c <= 0.0) return 0.0;
    float env = dcvertEnv(kind, h, c);
    if (env <= 0.0) return 0.0;
    float er = dcperlinFBM(p * 3.3 + 7.0);
    return clamp01(c * env - er * erode);
}
float dcCoverage01(float legacy) { return max(0.05, min(0.96, 0.62 - 0.72 * legacy)); }
float dcfbm2(float x, float y, float seed) { return 0.5 * snoise(x, y, seed) + 0.25 * snoise(x * 2.02, y * 2.02, seed + 11.0); }

float weatherPotential(float x, float z) {
    float qx = x / RegionScale, qz = z / RegionScale;
    return snoise(qx / 6.0, qz / 6.0, 31.7) * 0.85 + snoise(qx, qz, 47.3) * 0.15;
}
int roundi(float v) { return int(floor(v + 0.5)); } // Java's Math.round
float scenicLattice(float x, float z, float cellSize, float fill, float keep) {
    float cx0 = floor(x / cellSize), cz0 = floor(z / cellSize), g = 0.0;
    for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
        float ccx = cx0 + float(dx), ccz = cz0 + float(dz);
        float hx = fract(sin(ccx * 127.1 + ccz * 311.7) * 43758.5453);
        float hz = fract(sin(ccx * 269.5 + ccz * 183.3) * 43758.5453);
        if (hx > keep) continue;
        float sx = (ccx + 0.5 + (hx - 0.5) * 0.55) * cellSize, sz = (ccz + 0.5 + (hz - 0.5) * 0.55) * cellSize;
        float r = fill * cellSize * 0.5 * (0.75 + hz * 0.60);
        float d = sqrt((x - sx) * (x - sx) + (z - sz) * (z - sz));
        g = max(g, 1.0 - sstep(r * 0.55, r, d));
    }
    return g;
}
float regionGate(int idx, float x, float z) {
    if (ScenicMode > 0.5) {
        float g = ScenicBaseW[idx], rx = x - ScenicAnchor.x, rz = z - ScenicAnchor.y;
        for (int i = 0; i < ScenicPlaceCount; i++) {
            int o = i * 8;
            if (roundi(ScenicPlace[o + 1]) != idx) continue;
            int kind = roundi(ScenicPlace[o]);
            float px = ScenicPlace[o + 2], pz = ScenicPlace[o + 3], p0 = ScenicPlace[o + 4], p1 = ScenicPlace[o + 5];
            float w = ScenicPlace[o + 7];
            float d = sqrt((rx - px) * (rx - px) + (rz - pz) * (rz - pz));
            if (kind == 1) g += w * (1.0 - sstep(p0, p1, d));
            else if (kind == 2) g += w * sstep(-p1, p1, rx * px + rz * pz - p0);
            else if (kind == 3) g += w * scenicLattice(x, z, p0, p1, ScenicPlace[o + 6]);
            else g -= w * (1.0 - sstep(p0, p1, d));
        }
        return max(0.0, min(1.6, g));
    }
    if (RegionScale <= 0.0) return 1.0;
    float lo = LayerBandLo[idx], hi = LayerBandHi[idx];
    if (lo < -8.0 && hi > 8.0) return 1.0;
    float p = weatherPotential(x, z);
    return sstep(lo - 0.10, lo + 0.10, p) * (1.0 - sstep(hi - 0.10, hi + 0.10, p));
}
// {shiftX, shiftZ, evaporation} of the stuck clouds at a cloud-space point; wind is the drift
// that turns cloud space into world space.
vec3 stuckSample(float cx, float cz, vec2 wind) {
    vec3 r = vec3(0.0);
    float worldX = cx + wind.x, worldZ = cz + wind.y;
    for (int i = 0; i < StuckCount; i++) {
        int o = i * 8;
        float warpX = StuckData[o + 3], warpZ = StuckData[o + 4];
        float dx = worldX - warpX - StuckData[o], dz = worldZ - warpZ - StuckData[o + 1];
        float rad = StuckData[o + 2];
        if (!((dx * dx + dz * dz) < (rad * rad))) continue;
        r.x += warpX * StuckData[o + 5];
        r.y += warpZ * StuckData[o + 5];
        if (StuckData[o + 6] > 0.0) r.z += StuckData[o + 6];
    }
    return r;
}
// CloudNoise.layerFieldC with the stuck shift and evaporation of layerCloud's morph 0 branch
// (the same value while no cloud is stuck).
float layerFieldC(int idx, float wx, float wz, vec2 wind) {
    int o = idx * 12;
    if (roundi(LayerData[o + 10]) != 0) return -1.0;
    float footprint = LayerData[o + 1], coverage = LayerData[o + 2], stretch = LayerData[o + 7];
    float seed = float(idx) * 17.0 + EvoTime;
    float gate = regionGate(idx, wx, wz);
    if (gate <= 0.002) return -1.0;
    vec3 st = StuckCount > 0 ? stuckSample(wx, wz, wind) : vec3(0.0);
    float px = (wx + st.x) / (footprint * stretch), pz = (wz + st.y) / footprint;
    float f = snoise(px, pz, seed) + 0.4 * snoise(px * 2.2, pz * 2.2, seed + 7.0);
    return f - coverage - (1.0 - gate) * 1.5 - st.z * 3.0;
}
#ifdef CLOUD_SAT
float satGate(float wx, float wz);
#endif
// CloudNoise.layerCloud. colThick is the cloud's vertical extent in blocks where it is found, for
// the edge fade.
bool layerCloud(int idx, float wx, float wy, float wz, vec2 wind, out float colThick) {
    int o = idx * 12;
    float base = LayerData[o], footprint = LayerData[o + 1], coverage = LayerData[o + 2], thickness = LayerData[o + 3];
    float plumpness = LayerData[o + 4], detail = LayerData[o + 5], baseRagged = LayerData[o + 6], stretch = LayerData[o + 7];
    int morph = roundi(LayerData[o + 10]);
    float seed = float(idx) * 17.0 + EvoTime;
    float h0 = wy - base;
    colThick = 0.0;
    float topPad = morph == 5 ? (thickness * 0.22 + 300.0) : (detail + 8.0);
    if (h0 < -(baseRagged + 8.0) || h0 > thickness + topPad) return false;
#ifdef CLOUD_SAT
    float gate = SatMode > 0.5 && idx == 0 ? satGate(wx, wz) : regionGate(idx, wx, wz);
#else
    float gate = regionGate(idx, wx, wz);
#endif
    if (gate <= 0.002) return false;
    vec3 st = StuckCount > 0 ? stuckSample(wx, wz, wind) : vec3(0.0);
    float wxs = wx + st.x, wzs = wz + st.y;
    if (morph == 0) {
        float px = wxs / (footprint * stretch), pz = wzs / footprint;
        float f = snoise(px, pz, seed) + 0.4 * snoise(px * 2.2, pz * 2.2, seed + 7.0);
        float c = f - coverage - (1.0 - gate) * 1.5 - st.z * 3.0;
        if (c <= 0.0) return false;
        float ragged = snoise(wxs / 40.0, wzs / 40.0, seed + 3.0) * baseRagged;
        float h = wy - (base + ragged);
        float th = thickness * min(1.0, sqrt(c * plumpness));
        float botRound = thickness * 0.25 * (1.0 - sstep(0.0, 0.35, c));
        float top = snoise(wxs / 9.0 + seed, wy / 9.0 + seed, wzs / 9.0 + seed) * detail;
        colThick = th + top - botRound;
        return h >= botRound && h <= th + top;
    }
    float hn = h0 / max(thickness, 1.0);
    float cov01 = dcCoverage01(coverage) * gate;
    if (morph == 4) {
        if (hn < 0.0 || hn > 1.0) return false;
        float qx = wx / (footprint * stretch), qy = wz / footprint;
        qx += 0.6 * snoise(qx * 0.4, qy * 2.6, seed);
        float fibre = clamp01(1.0 - abs(dcfbm2(qx * 2.2, qy * 0.5, seed)));
        float d = mix(dcperlinFBM(vec3(qx, qy, seed)), fibre * fibre, 0.5);
        colThick = thickness;
        return d > (1.0 - max(cov01, 0.22));
    }
    int kind = morph == 2 ? 0 : (morph == 3 ? 1 : (morph == 5 ? 3 : 2));
    float dens = dccloudDensity(vec3(wx, wy, wz), footprint, stretch, cov01, kind, hn, seed, 0.12);
    if (morph == 5) {
        float anvilH = sstep(0.72, 0.86, hn) * (1.0 - sstep(1.02, 1.18, hn));
        float fa = footprint * 2.4;
        float anvil = dcremap(dcperlinWorley(vec3(wx / fa, (base + thickness) / fa, wz / fa)), 1.0 - cov01 * 1.5, 1.0, 0.0, 1.0);
        dens = max(dens, anvil * anvilH);
    }
    colThick = max(thickness, 1.0) * clamp01(dens * 2.5);
    return dens > 0.04;
}
float gradientShade(int idx, float wy) {
    int o = idx * 12;
    float ss = sstep(0.0, 1.0, clamp((wy - LayerData[o]) / max(LayerData[o + 3], 1.0), 0.0, 1.0));
    return (1.0 - LayerData[o + 8]) * (1.0 - ss) + ss;
}

#ifdef LOD_TEST
// Far LOD terrain (Distant Horizons in slot 0, Voxy in slot 1): its depth texture and projection.
// Mode 1 is forward depth, 2 reverse depth; Voxy, reverse depth and any depth on a device with a
// [0, 1] clip range (DepthZeroToOne) store [0, 1] clip depth, forward depth elsewhere [-1, 1].
uniform int LodMode, LodMode2, LodIsVoxy, LodIsVoxy2;
uniform mat4 LodProj, LodProj2;
uniform sampler2D LodDepthTex, LodDepthTex2;
uniform vec2 ScreenSize;
uniform float DepthZeroToOne;
bool lodSlotHides(int mode, int voxy, mat4 proj, sampler2D tex, vec3 viewPos) {
    if (mode == 0) return false;
    vec2 uv = gl_FragCoord.xy / ScreenSize;
    float d = texture(tex, uv).r;
    if (mode == 1 ? d >= 1.0 : d <= 0.0) return false; // no LOD terrain at this pixel
    vec4 v = inverse(proj) * vec4(uv * 2.0 - 1.0, (mode == 2 || voxy == 1 || DepthZeroToOne > 0.5) ? d : d * 2.0 - 1.0, 1.0);
    return -v.z / v.w < -viewPos.z;
}
// True when LOD terrain stands in front of a point at this view-space position.
bool lodHidden(vec3 viewPos) {
    return lodSlotHides(LodMode, LodIsVoxy, LodProj, LodDepthTex, viewPos)
            || lodSlotHides(LodMode2, LodIsVoxy2, LodProj2, LodDepthTex2, viewPos);
}
#endif
