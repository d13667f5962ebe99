/*
 * Decides on the CPU whether a world point lies inside one of several cloud layers, and gives
 * legacy layers a silhouette field value and a height-based shade. Callers first push scene state
 * through the static setters; layerCloud, layerFieldC and gradientShade then read one layer's
 * STRIDE-float record from a shared array together with that state. Each test culls by height,
 * then by a gate from satellite cover, scenic placements or weather-potential bands, before
 * running the costlier simplex, Worley and Perlin-Worley noise. Every field is static and shared,
 * including the hash scratch arrays and the last column thickness that columnThickness returns
 * after layerCloud.
 */
package mobius.dyclouds.client.render;

import static mobius.dyclouds.config.DynamicCloudsConfig.MORPH_CELLULAR;
import static mobius.dyclouds.config.DynamicCloudsConfig.MORPH_CIRRIFORM;
import static mobius.dyclouds.config.DynamicCloudsConfig.MORPH_CUMULONIMBUS;
import static mobius.dyclouds.config.DynamicCloudsConfig.MORPH_LEGACY;
import static mobius.dyclouds.config.DynamicCloudsConfig.MORPH_STRATIFORM;
import static mobius.dyclouds.config.ScenicSkies.KIND_BLOB;
import static mobius.dyclouds.config.ScenicSkies.KIND_FIELD;
import static mobius.dyclouds.config.ScenicSkies.KIND_FRONT;
import static mobius.dyclouds.config.ScenicSkies.PLACE_FLOATS;

/**
 * CPU-side noise and cloud-layer sampling: simplex and Worley noise, per-layer density tests,
 * region gating and scenic placement.
 */
public final class CloudNoise {
    private static final float DETAIL_SCALE = 9.0F;
    private static final float BASE_SCALE = 40.0F;

    private CloudNoise() {
    }

    // Simplex noise 3D

    private static float fract289(float x) {
        // Wraps x into [0, 289) by subtracting whole multiples of 289, negatives included: -1
        // becomes -1 + 289 = 288.
        return x - (float) Math.floor(x * (1.0F / 289.0F)) * 289.0F;
    }

    private static void mod289(float[] v) {
        for (int i = 0; i < v.length; i++) v[i] = fract289(v[i]);
    }

    private static void permute(float[] x) {
        // One hash round per lane, ((x * 34 + 10) * x) wrapped mod 289; only the first four
        // entries are touched, so the array needs at least four.
        for (int i = 0; i < 4; i++) x[i] = fract289(((x[i] * 34.0F) + 10.0F) * x[i]);
    }

    private static float taylorInvSqrt(float r) {
        // Linear approximation of 1 / sqrt(r), used below to scale the four gradient vectors
        // towards unit length without a square root.
        return 1.79284291400159F - 0.85373472095314F * r;
    }

    private static float step(float edge, float x) {
        // Ties count as 1, so step(e, e) is 1; the corner ordering and the sh folding below both
        // rely on that.
        return x < edge ? 0.0F : 1.0F;
    }

    /**
     * Skews the point by (x + y + z) / 3 to find the simplex cell corner, unskews by 1/6 per unit
     * of corner sum, and sums the contributions of the cell's four corners.
     */
    public static float snoise(float vx, float vy, float vz) {
        final float Cx = 1.0F / 6.0F;
        final float Cy = 1.0F / 3.0F;
        float dotYYY = (vx + vy + vz) * Cy;
        float ix = (float) Math.floor(vx + dotYYY);
        float iy = (float) Math.floor(vy + dotYYY);
        float iz = (float) Math.floor(vz + dotYYY);
        float dotXXX = (ix + iy + iz) * Cx;
        float x0x = vx - ix + dotXXX, x0y = vy - iy + dotXXX, x0z = vz - iz + dotXXX;
        // g and l rank the offset's axes, and i1 and i2 become the unit offsets of the second and
        // third corners. For x0 = (0.5, 0.3, 0.1): g = (1, 1, 0), l.zxy = (1, 0, 0), so i1 = (1,
        // 0, 0) and i2 = (1, 1, 0).
        float gx = step(x0y, x0x), gy = step(x0z, x0y), gz = step(x0x, x0z);
        float lx = 1.0F - gx, ly = 1.0F - gy, lz = 1.0F - gz;
        // i1 = min(g, l.zxy), i2 = max(g, l.zxy)
        float i1x = Math.min(gx, lz), i1y = Math.min(gy, lx), i1z = Math.min(gz, ly);
        float i2x = Math.max(gx, lz), i2y = Math.max(gy, lx), i2z = Math.max(gz, ly);
        // Offsets from the other three corners, each unskewed by another 1/6; 0.5 is 3/6, which
        // also takes off the last corner's (1, 1, 1).
        float x1x = x0x - i1x + Cx, x1y = x0y - i1y + Cx, x1z = x0z - i1z + Cx;
        float x2x = x0x - i2x + Cy, x2y = x0y - i2y + Cy, x2z = x0z - i2z + Cy;
        float x3x = x0x - 0.5F, x3y = x0y - 0.5F, x3z = x0z - 0.5F;

        // The cell index is wrapped mod 289 before hashing, so the products inside permute stay
        // small enough for float.
        float[] iv = {ix, iy, iz};
        mod289(iv);
        ix = iv[0];
        iy = iv[1];
        iz = iv[2];
        // Each corner's hash folds in z, then y, then x, with a permute after each add, so every
        // coordinate affects the final value.
        float[] p = {iz + 0, iz + i1z, iz + i2z, iz + 1};
        permute(p);
        for (int k = 0; k < 4; k++) p[k] += iy + (new float[]{0, i1y, i2y, 1})[k];
        permute(p);
        // p += i.x + [0, i1.x, i2.x, 1.0]
        for (int k = 0; k < 4; k++) {
            p[k] += ix + (new float[]{0, i1x, i2x, 1})[k];
        }
        permute(p);

        float nsx = 0.28571429F, nsy = -0.92857143F, nsz = 0.14285714F;
        float[] j = new float[4];
        for (int k = 0; k < 4; k++) {
            // j is p modulo 49, since nsz squared is about 1/49; its two base-7 digits x_ and y_
            // become the gradient's x and y. For j = 10: x_ = 1, y_ = 3, giving xq about -0.643
            // and yq about -0.071.
            j[k] = p[k] - 49.0F * (float) Math.floor(p[k] * nsz * nsz);
        }
        float[] xq = new float[4], yq = new float[4];
        for (int k = 0; k < 4; k++) {
            float x_ = (float) Math.floor(j[k] * nsz);
            float y_ = (float) Math.floor(j[k] - 7.0F * x_);
            xq[k] = x_ * nsx + nsy;
            yq[k] = y_ * nsx + nsy;
        }
        float[] h = new float[4];
        for (int k = 0; k < 4; k++) {
            // h is the z part that puts each gradient on the surface |x| + |y| + |z| = 1.
            h[k] = 1.0F - Math.abs(xq[k]) - Math.abs(yq[k]);
        }
        // b0 = [x.xy, y.xy], b1 = [x.zw, y.zw]
        float b0x = xq[0], b0y = xq[1], b0z = yq[0], b0w = yq[1];
        float b1x = xq[2], b1y = xq[3], b1z = yq[2], b1w = yq[3];
        // s = floor(b)*2+1
        float s0x = (float) Math.floor(b0x) * 2 + 1, s0y = (float) Math.floor(b0y) * 2 + 1;
        float s0z = (float) Math.floor(b0z) * 2 + 1, s0w = (float) Math.floor(b0w) * 2 + 1;
        float s1x = (float) Math.floor(b1x) * 2 + 1, s1y = (float) Math.floor(b1y) * 2 + 1;
        float s1z = (float) Math.floor(b1z) * 2 + 1, s1w = (float) Math.floor(b1w) * 2 + 1;
        // sh is -1 where h <= 0, and s is +1 for non-negative b and -1 for negative b, so a = b -
        // sign(b) folds those gradients' xy back across the octahedron's lower faces.
        float sh0 = -step(h[0], 0.0F), sh1 = -step(h[1], 0.0F), sh2 = -step(h[2], 0.0F), sh3 = -step(h[3], 0.0F);
        // a0 = [b0.xz + s0.xz*sh0.xx, b0.yw + s0.yw*sh0.yy]
        float a0x = b0x + s0x * sh0, a0y = b0z + s0z * sh0;
        float a0z = b0y + s0y * sh1, a0w = b0w + s0w * sh1;
        float a1x = b1x + s1x * sh2, a1y = b1z + s1z * sh2;
        float a1z = b1y + s1y * sh3, a1w = b1w + s1w * sh3;
        // p0..p3 gradients (xy from a0/a1, z = h)
        float p0x = a0x, p0y = a0y, p0z = h[0];
        float p1x = a0z, p1y = a0w, p1z = h[1];
        float p2x = a1x, p2y = a1y, p2z = h[2];
        float p3x = a1z, p3y = a1w, p3z = h[3];
        // Normalises each gradient through taylorInvSqrt before it is dotted with its corner
        // offset.
        float n0 = taylorInvSqrt(p0x * p0x + p0y * p0y + p0z * p0z);
        float n1 = taylorInvSqrt(p1x * p1x + p1y * p1y + p1z * p1z);
        float n2 = taylorInvSqrt(p2x * p2x + p2y * p2y + p2z * p2z);
        float n3 = taylorInvSqrt(p3x * p3x + p3y * p3y + p3z * p3z);
        p0x *= n0;
        p0y *= n0;
        p0z *= n0;
        p1x *= n1;
        p1y *= n1;
        p1z *= n1;
        p2x *= n2;
        p2y *= n2;
        p2z *= n2;
        p3x *= n3;
        p3y *= n3;
        p3z *= n3;
        // Each corner's weight is (0.5 - r^2)^4, which reaches zero at squared distance 0.5, so
        // only nearby corners contribute.
        float m0 = Math.max(0.5F - (x0x * x0x + x0y * x0y + x0z * x0z), 0.0F);
        float m1 = Math.max(0.5F - (x1x * x1x + x1y * x1y + x1z * x1z), 0.0F);
        float m2 = Math.max(0.5F - (x2x * x2x + x2y * x2y + x2z * x2z), 0.0F);
        float m3 = Math.max(0.5F - (x3x * x3x + x3y * x3y + x3z * x3z), 0.0F);
        m0 *= m0;
        m1 *= m1;
        m2 *= m2;
        m3 *= m3;
        float d0 = p0x * x0x + p0y * x0y + p0z * x0z;
        float d1 = p1x * x1x + p1y * x1y + p1z * x1z;
        float d2 = p2x * x2x + p2y * x2y + p2z * x2z;
        float d3 = p3x * x3x + p3y * x3y + p3z * x3z;
        return 105.0F * (m0 * m0 * d0 + m1 * m1 * d1 + m2 * m2 * d2 + m3 * m3 * d3);
    }

    // Volume cloud density

    private static float smoothstep(float e0, float e1, float x) {
        // The clamped parameter makes values outside [e0, e1] flat at 0 or 1 with a cubic ease
        // between them.
        float t = Math.max(0.0F, Math.min(1.0F, (x - e0) / (e1 - e0)));
        return t * t * (3.0F - 2.0F * t);
    }


    private static float fract(float x) {
        return x - (float) Math.floor(x);
    }

    private static float clamp01(float x) {
        return Math.max(0.0F, Math.min(1.0F, x));
    }

    private static float mixf(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Clamps v into the span of a and b, then maps a to c and b to d linearly: dcremap(0.7, 0.4,
     * 1, 0, 1) = 0.5.
     */
    private static float dcremap(float v, float a, float b, float c, float d) {
        float lo = Math.min(a, b), hi = Math.max(a, b);
        return c + (Math.max(lo, Math.min(hi, v)) - a) / (b - a) * (d - c);
    }

    private static float dcperlinFBM(float x, float y, float z) {
        // Three simplex octaves weighted 0.5333, 0.2667 and 0.1333, with offsets that keep them
        // apart, then shifted from about [-1, 1] into [0, 1] and clamped.
        float f = 0.5333F * snoise(x, y, z) + 0.2667F * snoise(x * 2.03F + 11.0F, y * 2.03F + 11.0F, z * 2.03F + 11.0F)
                + 0.1333F * snoise(x * 4.01F + 23.0F, y * 4.01F + 23.0F, z * 4.01F + 23.0F);
        return clamp01(f * 0.5F + 0.5F);
    }

    private static float dcperlinWorley(float x, float y, float z) {
        float perlin = dcperlinFBM(x, y, z);
        // worley - 1 equals minus the cell distance d, so the remap gives (perlin + d) / (1 + d):
        // perlin itself at a feature point, lifted towards 1 away from it, e.g. perlin 0.4 and d
        // 0.5 give 0.6.
        float worley = 1.0F - dcworley3(x, y, z);
        return clamp01(dcremap(perlin, worley - 1.0F, 1.0F, 0.0F, 1.0F));
    }

    /**
     * Vertical envelope over height fraction h. Kind 0 has a fixed top fading from 0.82 to 1.03,
     * while kinds 1, 3 and any other value raise their top with density c; for the default kind, c
     * = 0.5 puts the top at 0.645 with the fade starting at 0.365.
     */
    private static float dcvertEnv(int gradKind, float h, float c) {
        if (gradKind == 0) {
            return smoothstep(0.0F, 0.08F, h) * (1.0F - smoothstep(0.82F, 1.03F, h));
        } else if (gradKind == 1) {
            float top = 0.28F + c * 0.45F;
            return smoothstep(0.0F, 0.06F, h) * (1.0F - smoothstep(top - 0.22F, top, h));
        } else if (gradKind == 3) {
            float top = 0.30F + c * 0.85F;
            return smoothstep(0.0F, 0.05F, h) * (1.0F - smoothstep(top - 0.30F, top, h));
        }
        float top = 0.22F + c * 0.85F;
        return smoothstep(0.0F, 0.05F, h) * (1.0F - smoothstep(top - 0.28F, top, h));
    }

    private static float dccloudDensity(float wx, float wy, float wz, float footprint, float stretch,
            float coverage01, int gradKind, float h, float seed, float erodeAmt) {
        // x is also divided by stretch, so stretch above 1 elongates shapes along x; the seed
        // offsets all three axes.
        float px = wx / (footprint * stretch) + seed;
        float py = wy / footprint + seed;
        float pz = wz / footprint + seed;
        // coverage01 sets the lower edge: with coverage 0.6, Perlin-Worley values below 0.4 give
        // no cloud and 0.7 maps to 0.5.
        float c = dcremap(dcperlinWorley(px, py, pz), 1.0F - coverage01, 1.0F, 0.0F, 1.0F);
        // The early returns skip the erosion FBM where the result would be zero anyway.
        if (c <= 0.0F) {
            return 0.0F;
        }
        float env = dcvertEnv(gradKind, h, c);
        if (env <= 0.0F) {
            return 0.0F;
        }
        float er = dcperlinFBM(px * 3.3F + 7.0F, py * 3.3F + 7.0F, pz * 3.3F + 7.0F);
        // Erosion is a finer FBM at 3.3 times the frequency, scaled by erodeAmt and subtracted
        // from the envelope-shaped density.
        return clamp01(c * env - er * erodeAmt);
    }

    private static float dcCoverage01(float legacyCoverage) {
        // Inverts legacy coverage, which is subtracted from noise so larger means less cloud, into
        // a fraction clamped to [0.05, 0.96]: 0 gives 0.62, 0.5 gives 0.26, and -0.5 gives 0.98,
        // clamped to 0.96.
        return Math.max(0.05F, Math.min(0.96F, 0.62F - 0.72F * legacyCoverage));
    }

    // Worley / billow

    private static final float[] H3 = new float[3];

    /**
     * Hashes a cell coordinate to three values in [0, 1), used as the feature point's position
     * inside that cell.
     */
    private static void dchash33(float x, float y, float z) {
        x = fract(x * 0.1031F);
        y = fract(y * 0.1030F);
        z = fract(z * 0.0973F);
        float d = x * (y + 33.33F) + y * (x + 33.33F) + z * (z + 33.33F);
        x += d;
        y += d;
        z += d;
        H3[0] = fract((x + y) * z);
        H3[1] = fract((x + x) * y);
        H3[2] = fract((y + x) * x);
    }

    /**
     * Output slot of dchash22, overwritten by each call the same way as H3.
     */
    private static final float[] H2 = new float[2];

    private static void dchash22(float px, float py) {
        float x = fract(px * 0.1031F);
        float y = fract(py * 0.1030F);
        float z = fract(px * 0.0973F);
        float d = x * (y + 33.33F) + y * (z + 33.33F) + z * (x + 33.33F);
        x += d;
        y += d;
        z += d;
        H2[0] = fract((x + y) * z);
        H2[1] = fract((x + z) * y);
    }

    private static float dcworley2(float px, float py) {
        float ix = (float) Math.floor(px), iy = (float) Math.floor(py);
        float fx = px - ix, fy = py - iy;
        float d = 1.0F;
        for (int y = -1; y <= 1; y++) {
            for (int x = -1; x <= 1; x++) {
                dchash22(ix + x, iy + y);
                float rx = x + H2[0] - fx, ry = y + H2[1] - fy;
                d = Math.min(d, rx * rx + ry * ry);
            }
        }
        return (float) Math.sqrt(d);
    }

    private static float dcworley3(float px, float py, float pz) {
        float ix = (float) Math.floor(px), iy = (float) Math.floor(py), iz = (float) Math.floor(pz);
        float fx = px - ix, fy = py - iy, fz = pz - iz;
        // Takes the smallest squared distance to the feature points of the 27 surrounding cells;
        // starting at 1 caps the returned distance at 1.
        float d = 1.0F;
        for (int z = -1; z <= 1; z++) {
            for (int y = -1; y <= 1; y++) {
                for (int x = -1; x <= 1; x++) {
                    dchash33(ix + x, iy + y, iz + z);
                    float rx = x + H3[0] - fx, ry = y + H3[1] - fy, rz = z + H3[2] - fz;
                    d = Math.min(d, rx * rx + ry * ry + rz * rz);
                }
            }
        }
        return (float) Math.sqrt(d);
    }

    private static float dcbillow3(float px, float py, float pz) {
        float f = 0.5F * (1.0F - dcworley3(px, py, pz));
        f += 0.25F * (1.0F - dcworley3(px * 2.03F + 19.0F, py * 2.03F + 19.0F, pz * 2.03F + 19.0F));
        return f / 0.75F;
    }

    private static float dcfbm2(float px, float py, float seed) {
        // Two simplex octaves over the 2D point, with the seed as the third coordinate and a
        // shifted seed for the second octave.
        return 0.5F * snoise(px, py, seed) + 0.25F * snoise(px * 2.02F, py * 2.02F, seed + 11.0F);
    }

    // Per-layer scene data

    private static float regionScale;
    private static final float[] bandLo = new float[6];
    private static final float[] bandHi = new float[6];

    public static void setRegion(float scale, float[] lo, float[] hi) {
        regionScale = scale;
        for (int i = 0; i < 6; i++) {
            // Missing entries get -9 and 9, which regionGate reads as an open band only when both
            // sentinels are present: with a two-entry lo array, layers 2 to 5 get lo = -9 but
            // still use whatever hi holds.
            bandLo[i] = lo != null && i < lo.length ? lo[i] : -9F;
            bandHi[i] = hi != null && i < hi.length ? hi[i] : 9F;
        }
    }

    public static float weatherPotential(float x, float z) {
        // The first octave is at a sixth of the frequency and carries 0.85 of the weight; the
        // fixed third coordinates pick two unrelated slices. regionGate calls this only when
        // regionScale is positive.
        float qx = x / regionScale, qz = z / regionScale;
        return snoise(qx / 6.0F, qz / 6.0F, 31.7F) * 0.85F + snoise(qx, qz, 47.3F) * 0.15F;
    }

    private static float scMode;
    private static float scAnchorX;
    private static float scAnchorZ;
    private static float[] scBaseW;
    private static float[] scPlace;
    private static int scPlaceCount;

    /**
     * Keeps the given array references, not copies, so later changes the caller makes to place or
     * baseW show up in regionGate; placeCount records of PLACE_FLOATS floats each are read from
     * place.
     */
    public static void setScenic(boolean on, float anchorX, float anchorZ, float[] baseW, float[] place, int placeCount) {
        scMode = on ? 1F : 0F;
        scAnchorX = anchorX;
        scAnchorZ = anchorZ;
        scBaseW = baseW;
        scPlace = place;
        scPlaceCount = placeCount;
    }

    /**
     * Jittered grid of round blobs: each of the 3x3 surrounding cells hashes hx and hz from sin,
     * cells with hx above keep are dropped, and the strongest blob wins. With cellSize 1000, fill
     * 1 and hz 0.5, the radius is 525, full strength within about 289.
     */
    private static float scenicLattice(float x, float z, float cellSize, float fill, float keep) {
        float cx0 = (float) Math.floor(x / cellSize), cz0 = (float) Math.floor(z / cellSize);
        float g = 0;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                float ccx = cx0 + dx, ccz = cz0 + dz;
                float hx = fract((float) Math.sin((ccx * 127.1F + ccz * 311.7F)) * 43758.5453F);
                float hz = fract((float) Math.sin((ccx * 269.5F + ccz * 183.3F)) * 43758.5453F);
                // hx lies in [0, 1), so keep is roughly the fraction of cells that get a blob;
                // keep 0 leaves at most cells whose hash is exactly 0.
                if (hx > keep) continue;
                float sx = (ccx + 0.5F + (hx - 0.5F) * 0.55F) * cellSize;
                float sz = (ccz + 0.5F + (hz - 0.5F) * 0.55F) * cellSize;
                float r = fill * cellSize * 0.5F * (0.75F + hz * 0.60F);
                float d = (float) Math.sqrt((x - sx) * (x - sx) + (z - sz) * (z - sz));
                float blob = 1.0F - smoothstep(r * 0.55F, r, d);
                g = Math.max(g, blob);
            }
        }
        return g;
    }

    /**
     * In scenic mode a layer starts from its base weight and adds or removes placements around the
     * anchor; otherwise it uses the weather-potential band for that layer.
     */
    private static float regionGate(int idx, float x, float z) {
        if (scMode > 0.5F && scPlace != null) {
            float g = scBaseW[idx];
            float rx = x - scAnchorX, rz = z - scAnchorZ;
            for (int i = 0; i < scPlaceCount; i++) {
                int o = i * PLACE_FLOATS;
                // Each record's second float names the layer it belongs to, and the first its
                // kind.
                if (Math.round(scPlace[o + 1]) != idx) continue;
                int kind = Math.round(scPlace[o]);
                float px = scPlace[o + 2], pz = scPlace[o + 3];
                float p0 = scPlace[o + 4], p1 = scPlace[o + 5];
                float w = scPlace[o + 7];
                // Blob: full weight inside radius p0, fading to none at p1, around (px, pz)
                // relative to the anchor.
                if (kind == KIND_BLOB) {
                    float d = (float) Math.sqrt((rx - px) * (rx - px) + (rz - pz) * (rz - pz));
                    g += w * (1.0F - smoothstep(p0, p1, d));
                } else if (kind == KIND_FRONT) {
                    // Front: (px, pz) acts as a direction, and the signed distance along it past
                    // p0 ramps in across a width of 2 * p1.
                    g += w * smoothstep(-p1, p1, rx * px + rz * pz - p0);
                } else if (kind == KIND_FIELD) {
                    // Field records use absolute x and z, not anchor-relative ones, with cell size
                    // p0, fill p1 and keep from the seventh float.
                    g += w * scenicLattice(x, z, p0, p1, scPlace[o + 6]);
                } else {
                    // Any other kind cuts a hole of the same shape as a blob.
                    float d = (float) Math.sqrt((rx - px) * (rx - px) + (rz - pz) * (rz - pz));
                    g -= w * (1.0F - smoothstep(p0, p1, d));
                }
            }
            // The upper bound of 1.6 lets strong scenes overshoot: with gate 1.6 the legacy term
            // (1 - gate) * 1.5 becomes a bonus of 0.9.
            return Math.max(0F, Math.min(1.6F, g));
        }
        if (regionScale <= 0) return 1.0F;
        float lo = bandLo[idx], hi = bandHi[idx];
        if (lo < -8 && hi > 8) return 1.0F;
        float p = weatherPotential(x, z);
        // Band pass on the potential with 0.2-wide soft edges: for lo = -0.2 and hi = 0.3, p = 0
        // gives 1 and p = -0.2 gives 0.5.
        return smoothstep(lo - 0.10F, lo + 0.10F, p) * (1.0F - smoothstep(hi - 0.10F, hi + 0.10F, p));
    }

    /**
     * Read as records of 8 floats: centre x and z, radius, warp x and z, shift factor and
     * evaporation. This differs from STRIDE, which is the width of a layer record.
     */
    private static float[] stuckData;
    private static int stuckCount;
    private static float stuckWindX, stuckWindZ;
    private static float evoTime;
    private static final int STRIDE = 12;

    public static void setStuck(float[] data, int count, float windX, float windZ) {
        stuckData = data;
        stuckCount = count;
        stuckWindX = windX;
        stuckWindZ = windZ;
    }

    private static float[] stuckSample(float cx, float cz) {
        float shiftX = 0, shiftZ = 0, evap = 0;
        // Adds the wind offset to the cloud-space point before testing it against the records.
        float worldX = cx + stuckWindX;
        float worldZ = cz + stuckWindZ;
        for (int i = 0; i < stuckCount; i++) {
            int o = i * 8;
            float warpX = stuckData[o + 3], warpZ = stuckData[o + 4];
            float dx = worldX - warpX - stuckData[o];
            float dz = worldZ - warpZ - stuckData[o + 1];
            float r = stuckData[o + 2];
            // Hard-edged circles: a point is fully in or fully out, and overlapping circles add
            // their shifts and evaporation.
            float w = (dx * dx + dz * dz) < (r * r) ? 1.0F : 0.0F;
            if (w <= 0.0F) continue;
            shiftX += warpX * w * stuckData[o + 5];
            shiftZ += warpZ * w * stuckData[o + 5];
            // Only positive evaporation counts, and a fresh three-float array is returned on each
            // call.
            if (stuckData[o + 6] > 0) {
                evap += stuckData[o + 6] * w;
            }
        }
        return new float[]{shiftX, shiftZ, evap};
    }

    public static void setEvoTime(float t) {
        // Added to every layer's seed, so layer k samples noise at 17k + evoTime and shapes drift
        // as time advances.
        evoTime = t;
    }

    // Real Life weather on the non-GL path: the satellite field that gates layer 0, as the mesher's
    // SatMode does (null: off)
    private static float[] satCov;
    private static int satRes;
    private static float satX0, satZ0, satSpan;
    /**
     * Written by layerCloud and kept until a later call writes it again.
     */
    private static float colThick;

    /**
     * Gates layer 0 by the satellite cloud fraction instead of the region gate: cov holds res x res
     * values over the square of span blocks from the cloud-space corner (x0, z0), row 0 at its
     * lowest z. Null turns it off.
     */
    public static void setSatellite(float[] cov, int res, float x0, float z0, float span) {
        satCov = cov;
        satRes = res;
        satX0 = x0;
        satZ0 = z0;
        satSpan = span;
    }

    /** Twice the cloud fraction there, read with bilinear filtering like the mesher's texture; 0 outside. */
    private static float satGate(float x, float z) {
        float u = (x - satX0) / satSpan, v = (z - satZ0) / satSpan;
        // Points outside the square give 0, which closes the layer in layerCloud; the square's
        // edges count as inside.
        if (u < 0F || v < 0F || u > 1F || v > 1F) return 0F;
        // The factor 2 makes a cloud fraction of 0.5 give a fully open gate of 1, and higher
        // fractions give more than 1.
        return 2.0F * bilinear(satCov, satRes, u, v);
    }

    /**
     * A res x res grid (rows along z) read at (u, v) in [0, 1] as a GPU linear sampler does:
     * bilinear over texel centres, clamped at the edges.
     */
    public static float bilinear(float[] grid, int res, float u, float v) {
        // Shifting by half a texel puts samples on texel centres: with res 4, u = 0.5 gives tx =
        // 1.5 and an even mix of texels 1 and 2, while u = 0 gives x0 = -1, which clamps both taps
        // to texel 0.
        float tx = u * res - 0.5F, tz = v * res - 0.5F;
        int x0 = (int) Math.floor(tx), z0 = (int) Math.floor(tz);
        float fx = tx - x0, fz = tz - z0;
        int xa = Math.max(0, x0), xb = Math.min(res - 1, x0 + 1);
        int za = Math.max(0, z0), zb = Math.min(res - 1, z0 + 1);
        float top = mixf(grid[za * res + xa], grid[za * res + xb], fx);
        float bottom = mixf(grid[zb * res + xa], grid[zb * res + xb], fx);
        return mixf(top, bottom, fz);
    }

    /** The cloud's vertical extent in blocks where layerCloud last found cloud (for the edge fade). */
    public static float columnThickness() {
        // colThick is written late in each morph branch of layerCloud, including some calls that
        // return false, and the height, gate and legacy-coverage exits leave it unchanged.
        return colThick;
    }

    /**
     * Silhouette field value for the layer at offset o; -1 for non-zero morph layers or when the region gate is closed.
     */
    public static float layerFieldC(float[] layerData, int o, float wx, float wz) {
        // A layer occupies STRIDE floats of layerData, and o must be a multiple of STRIDE. The
        // offsets are 0 base, 1 footprint, 2 coverage, 3 thickness, 4 plumpness, 5 detail, 6
        // baseRagged, 7 stretch, 8 gradient and 10 morph. o / STRIDE is the layer index, and
        // regionGate uses it against six-entry band arrays.
        int morph = Math.round(layerData[o + 10]);
        // Uses the same field as legacy layerCloud but without the stuck shift or evaporation.
        // With noise 0.5 and coverage 0.2 it gives 0.3 at gate 1 and 0 at gate 0.8.
        if (morph != MORPH_LEGACY) return -1.0F;
        float footprint = layerData[o + 1];
        float coverage = layerData[o + 2];
        float stretch = layerData[o + 7];
        float seed = (o / STRIDE) * 17.0F + evoTime;
        float gate = regionGate(o / STRIDE, wx, wz);
        // Gates at or below 0.002 are treated as closed and skip the noise.
        if (gate <= 0.002F) return -1.0F;
        float px = wx / (footprint * stretch), pz = wz / footprint;
        float f = snoise(px, pz, seed) + 0.4F * snoise(px * 2.2F, pz * 2.2F, seed + 7.0F);
        return f - coverage - (1.0F - gate) * 1.5F;
    }

    public static boolean layerCloud(float[] layerData, int o, float wx, float wy, float wz) {
        float base = layerData[o];
        float footprint = layerData[o + 1];
        float coverage = layerData[o + 2];
        float thickness = layerData[o + 3];
        float plumpness = layerData[o + 4];
        float detail = layerData[o + 5];
        float baseRagged = layerData[o + 6];
        float stretch = layerData[o + 7];
        int morph = Math.round(layerData[o + 10]);
        float seed = (o / STRIDE) * 17.0F + evoTime;
        // The cheap height cull runs first; cumulonimbus gets a taller top pad for its anvil, e.g.
        // thickness 1000 allows up to 1520 above base, while other morphs allow detail + 8.
        float h0 = wy - base;
        float topPad = morph == MORPH_CUMULONIMBUS ? (thickness * 0.22F + 300F) : (detail + 8F);
        if (h0 < -(baseRagged + 8F) || h0 > thickness + topPad) return false;
        // The satellite field replaces the region gate only for the layer at offset 0.
        float gate = satCov != null && o == 0 ? satGate(wx, wz) : regionGate(o / STRIDE, wx, wz);
        if (gate <= 0.002F) return false;

        float swx = 0, swz = 0, sevap = 0;
        // The stuck shift and evaporation feed only the legacy branch; the other morphs sample at
        // the unshifted wx and wz.
        if (stuckCount > 0) {
            float[] sw = stuckSample(wx, wz);
            swx = sw[0];
            swz = sw[1];
            sevap = sw[2];
        }
        float wxs = wx + swx, wzs = wz + swz;
        if (morph == MORPH_LEGACY) {
            float px = wxs / (footprint * stretch), pz = wzs / footprint;
            float f = snoise(px, pz, seed) + 0.4F * snoise(px * 2.2F, pz * 2.2F, seed + 7.0F);
            // Cloud needs the field to exceed coverage plus penalties for a partly closed gate and
            // for evaporation, weighted 1.5 and 3.
            float c = f - coverage - (1.0F - gate) * 1.5F - sevap * 3.0F;
            if (c <= 0F) return false;
            float ragged = snoise(wxs / 40.0F, wzs / 40.0F, seed + 3.0F) * baseRagged;
            float h = wy - (base + ragged);
            // Column height grows with sqrt(c * plumpness) up to full thickness: c = 0.25 with
            // plumpness 1 gives half. Near c = 0 the bottom rises by a quarter of the thickness,
            // tapering to none at c >= 0.35, which rounds the edges.
            float th = thickness * Math.min(1.0F, (float) Math.sqrt(c * plumpness));
            float edge = smoothstep(0F, 0.35F, c);
            float botRound = thickness * 0.25F * (1.0F - edge);
            float top = snoise(wxs / 9.0F + seed, wy / 9.0F + seed, wzs / 9.0F + seed) * detail;
            colThick = th + top - botRound;
            return h >= botRound && h <= th + top;
        }

        // Thickness is floored at 1 so hn stays finite when thickness is zero.
        float hn = h0 / Math.max(thickness, 1.0F);
        // The gate scales coverage, so a half-open gate halves the coverage fraction.
        float cov01 = dcCoverage01(coverage) * gate;
        if (morph == MORPH_CIRRIFORM) {
            // Cirrus exists only between base and base + thickness. Its x is warped by noise
            // stretched along z, and it blends a soft veil with squared fibres.
            if (hn < 0F || hn > 1F) return false;
            float qx = wx / (footprint * stretch), qy = wz / footprint;
            qx += 0.6F * snoise(qx * 0.4F, qy * 2.6F, seed);
            float veil = dcperlinFBM(qx, qy, seed);
            float fibre = clamp01(1.0F - Math.abs(dcfbm2(qx * 2.2F, qy * 0.5F, seed)));
            fibre *= fibre;
            float d = mixf(veil, fibre, 0.5F);
            colThick = thickness;
            // The coverage floor of 0.22 caps the threshold at 0.78, so some fibres show even at
            // low coverage.
            return d > (1.0F - Math.max(cov01, 0.22F));
        }
        // Morphs other than stratiform, cellular and cumulonimbus fall through to kind 2.
        int gradKind = morph == MORPH_STRATIFORM ? 0 : (morph == MORPH_CELLULAR ? 1 : (morph == MORPH_CUMULONIMBUS ? 3 : 2));
        float dens = dccloudDensity(wx, wy, wz, footprint, stretch, cov01, gradKind, hn, seed,
                0.12F);
        if (morph == MORPH_CUMULONIMBUS) {
            // The anvil band ramps in from 0.72 to 0.86 of the height and out from 1.02 to 1.18;
            // it is sampled at the fixed height base + thickness, so it varies only in x and z, at
            // 2.4 times the footprint and with looser coverage.
            float anvilH = smoothstep(0.72F, 0.86F, hn) * (1.0F - smoothstep(1.02F, 1.18F, hn));
            float anvil = dcremap(dcperlinWorley(wx / (footprint * 2.4F), (base + thickness) / (footprint * 2.4F), wz / (footprint * 2.4F)),
                    1.0F - cov01 * 1.5F, 1.0F, 0.0F, 1.0F);
            dens = Math.max(dens, anvil * anvilH);
        }
        // A density of 0.4 or more gives the full thickness, while cloud needs only more than
        // 0.04.
        colThick = Math.max(thickness, 1.0F) * clamp01(dens * 2.5F);
        return dens > 0.04F;
    }

    public static float gradientShade(float[] layerData, int o, float wy) {
        // Shade runs from 1 - gradient at the base to 1 at the top, eased by smoothstep: gradient
        // 0.4 gives 0.6 at the base and 0.8 halfway up.
        float base = layerData[o];
        float thickness = layerData[o + 3];
        float gradient = layerData[o + 8];
        float h = Math.max(0.0F, Math.min(1.0F, (wy - base) / Math.max(thickness, 1.0F)));
        float ss = smoothstep(0.0F, 1.0F, h);
        return (1.0F - gradient) * (1.0F - ss) + 1.0F * ss;
    }
}
