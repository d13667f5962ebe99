package mobius.dyclouds.client.render.vk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import mobius.dyclouds.client.render.CloudNoise;

/**
 * The CPU side of the backend-agnostic path, which has no compute: meshes a chunk's bands with
 * CloudNoise's cloud test in the same face layout as cloud_compute.comp, and builds the shadow
 * coverage map as shadow_coverage.comp does.
 */
public final class VkCloudDispatch {
    public static final int BYTES_PER_FACE = 32;
    /**
     * Floats per layer in layers. The mesher reads offset 9 as a shade scale, 10 as the
     * column-skip flag and 11 as jaggedness.
     */
    private static final int STRIDE = 12;

    /** One vertical band of a chunk: a grid of cells of {@code scale} blocks from its origin. */
    public record Band(int gridX, int gridY, int gridZ, float originX, float originY, float originZ, float scale) {
    }

    private VkCloudDispatch() {
    }

    /**
     * Meshes the bands as cloud_compute.comp does: a face for each side of a cloud cell (tested at
     * its centre, the first layer holding cloud) that borders air, at most maxFaces. CloudNoise's
     * region, scenic, stuck, satellite and evolution state must be set for this chunk. terrain is
     * null or {originX, originZ, cell, res, margin, strength, windX, windZ} with heights res x res
     * (rows along z); cells below the terrain plus its margin are air. columnSkip: no stuck clouds
     * and no satellite gate, so that a morph-0 layer's silhouette (layerFieldC) can rule out a
     * whole column.
     *
     * @return the faces, little-endian, from position 0 to the limit
     */
    public static ByteBuffer mesh(List<Band> bands, float[] layers, int layerCount, float[] terrain,
                                  float[] heights, boolean columnSkip, int maxFaces) {
        // Starts at 256 faces (8 KB) and doubles when full.
        ByteBuffer out = ByteBuffer.allocate(256 * BYTES_PER_FACE).order(ByteOrder.LITTLE_ENDIAN);
        for (Band b : bands) {
            out = meshBand(b, layers, layerCount, terrain, heights, columnSkip, maxFaces, out);
        }
        return out.flip();
    }

    private static ByteBuffer meshBand(Band b, float[] layers, int layerCount, float[] terrain, float[] heights,
                                       boolean columnSkip, int maxFaces, ByteBuffer out) {
        float s = b.scale();
        // The cell grid starts on a multiple of the scale in y, as on the GPU
        float oy = (float) Math.floor(b.originY() / s) * s;
        // Layer + 1 of each cell (0: air), with a one-cell rim tested the same way, so that the
        // grid's outer cells see the field beyond it; thick: the cloud's extent at inner cells
        int nx = b.gridX() + 2, ny = b.gridY() + 2, nz = b.gridZ() + 2;
        byte[] cell = new byte[nx * ny * nz];
        float[] thick = new float[nx * ny * nz];
        for (int z = 0; z < nz; z++) {
            for (int x = 0; x < nx; x++) {
                // Index 0 is the rim cell below the origin, so the first inner cell's centre is
                // origin + 0.5s.
                float cx = b.originX() + (x - 0.5f) * s, cz = b.originZ() + (z - 0.5f) * s;
                float ground = terrainTop(terrain, heights, cx, cz);
                for (int l = 0; l < layerCount; l++) {
                    int o = l * STRIDE;
                    // If the layer's silhouette is empty here, the whole column is skipped for
                    // that layer.
                    if (columnSkip && Math.round(layers[o + 10]) == 0
                            && CloudNoise.layerFieldC(layers, o, cx, cz) <= 0F) continue;
                    for (int y = 0; y < ny; y++) {
                        int i = (z * ny + y) * nx + x;
                        float cy = oy + (y - 0.5f) * s;
                        // The first layer that holds cloud keeps the cell, and cells below the
                        // ground stay air.
                        if (cell[i] != 0 || cy < ground) continue;
                        if (CloudNoise.layerCloud(layers, o, cx, cy, cz)) {
                            cell[i] = (byte) (l + 1);
                            thick[i] = CloudNoise.columnThickness();
                        }
                    }
                }
            }
        }
        // Offsets in the x-fastest, then y, then z index used for i.
        int[] step = {-1, 1, -nx, nx, -nx * ny, nx * ny}; // -x, +x, -y, +y, -z, +z
        for (int z = 1; z < nz - 1; z++) {
            for (int y = 1; y < ny - 1; y++) {
                for (int x = 1; x < nx - 1; x++) {
                    int i = (z * ny + y) * nx + x;
                    if (cell[i] == 0) continue;
                    int layer = cell[i] - 1, o = layer * STRIDE;
                    // The cell's low corner; the -1 removes the rim.
                    float lx = b.originX() + (x - 1) * s, ly = oy + (y - 1) * s, lz = b.originZ() + (z - 1) * s;
                    float shade = CloudNoise.gradientShade(layers, o, ly + 0.5f * s) * layers[o + 9];
                    // Jaggedness is clamped and rounded to 0..255: 0.5 gives 128.
                    int jag = (int) (Math.max(0f, Math.min(1f, layers[o + 11])) * 255f + 0.5f);
                    for (int side = 0; side < 6; side++) {
                        if (cell[i + step[side]] != 0) continue;
                        // The cap counts faces from every band, since they share one buffer.
                        if (out.position() / BYTES_PER_FACE >= maxFaces) return out;
                        if (out.remaining() < BYTES_PER_FACE) {
                            // flip() limits the copy to the faces already written.
                            out = ByteBuffer.allocate(out.capacity() * 2).order(ByteOrder.LITTLE_ENDIAN).put(out.flip());
                        }
                        out.putFloat(lx).putFloat(ly).putFloat(lz).putFloat(s)
                                .putInt(side | layer << 3 | jag << 8).putFloat(shade).putFloat(thick[i]).putFloat(0f);
                    }
                }
            }
        }
        return out;
    }

    /** Height below which a cell at (cx, cz) is carved out by the terrain, or -infinity. */
    private static float terrainTop(float[] t, float[] heights, float cx, float cz) {
        // A strength of 0 or less turns carving off.
        if (t == null || heights == null || t[5] <= 0f) return Float.NEGATIVE_INFINITY;
        int res = (int) t[3];
        // The terrain grid spans res × cell blocks, offset by the wind. Outside it, nothing is
        // carved.
        float u = (cx + t[6] - t[0]) / (t[2] * res), v = (cz + t[7] - t[1]) / (t[2] * res);
        if (u < 0f || v < 0f || u >= 1f || v >= 1f) return Float.NEGATIVE_INFINITY;
        // The margin is scaled by the strength, capped at 1.
        return CloudNoise.bilinear(heights, res, u, v) + t[4] * Math.min(t[5], 1f);
    }

    /**
     * The shadow coverage map as shadow_coverage.comp makes it: size x size texels of texel blocks
     * from the cloud-space origin, sampled at their centres, RGBA8, a channel per layer (at most 4)
     * holding CloudNoise.layerFieldC's silhouette c as 0.5 + 2c.
     */
    public static ByteBuffer coverage(float originX, float originZ, float texel, int size, float[] layers,
                                      int layerCount) {
        // R, G, B and A hold layers 0-3; later layers are left out, and missing ones are 0.
        ByteBuffer out = ByteBuffer.allocate(size * size * 4);
        for (int tz = 0; tz < size; tz++) {
            for (int tx = 0; tx < size; tx++) {
                float wx = originX + (tx + 0.5f) * texel, wz = originZ + (tz + 0.5f) * texel;
                for (int l = 0; l < 4; l++) {
                    float v = 0f;
                    if (l < layerCount) {
                        // c = 0 maps to 128, c ≥ 0.25 to 255 and c ≤ -0.25 to 0.
                        v = Math.max(0f, Math.min(1f, 0.5f + 2f * CloudNoise.layerFieldC(layers, l * STRIDE, wx, wz)));
                    }
                    // Values above 127 become negative Java bytes, but the stored bits are the
                    // unsigned value.
                    out.put((byte) Math.round(v * 255f));
                }
            }
        }
        return out.flip();
    }
}
