package mobius.dyclouds.client.render;

import java.nio.FloatBuffer;
import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.levelgen.Heightmap;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Terrain heights around the camera for the terrain push: a square of RES x RES cells, CELL blocks
 * each, read from the level and re-centred once the camera strays a quarter of the span from its
 * centre. Each cell holds the highest surface (the first free block above the ground) among four
 * samples in it. The GL path keeps it as an R32F texture, the other path as CPU data; both are laid
 * out row by row along z, x fastest.
 */
public final class TerrainHeightField {
    /**
     * The span is 128 * 4 = 512 blocks, and the field is re-centred once the camera is more than
     * 128 blocks off its centre on either axis.
     */
    private static final int RES = 128;
    private static final int CELL = 4;
    /** Unchanged position: the heights are read again this often, so loaded chunks show up. */
    private static final long REFRESH_NANOS = 1_000_000_000L;

    private static float[] heights;
    private static int originX, originZ;
    private static int version;
    private static int texId = -1;
    private static int texVersion = -1;
    private static long readNanos;
    private static ClientLevel readLevel;

    private TerrainHeightField() {}

    /** Keeps the field around (x, z) and uploads it to the texture when it changed. */
    public static void update(ClientLevel level, double x, double z) {
        updateData(level, x, z);
        // Uploads only when the CPU data has a version the texture has not seen.
        if (heights == null || texVersion == version) return;
        texId = uploadR32F(texId, RES, heights);
        texVersion = version;
    }

    /**
     * Uploads res x res floats (rows along z) into an R32F texture with linear filtering and
     * clamped edges, made when tex is -1; gives the texture. The texture binding is kept.
     */
    static int uploadR32F(int tex, int res, float[] values) {
        int prev = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        if (tex < 0) tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
        // The game may leave row-length and skip settings from its own uploads.
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        // flip rewinds the buffer, so the upload reads all the values from the start.
        FloatBuffer buf = BufferUtils.createFloatBuffer(values.length).put(values).flip();
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, res, res, 0, GL11.GL_RED, GL11.GL_FLOAT, buf);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prev);
        return tex;
    }

    /** Keeps the field around (x, z) as CPU data; the version rises whenever the heights change. */
    public static void updateData(ClientLevel level, double x, double z) {
        if (level == null) return;
        float half = RES * CELL * 0.5f;
        boolean moved = heights == null || level != readLevel
                || Math.abs(x - (originX + half)) > half * 0.5f || Math.abs(z - (originZ + half)) > half * 0.5f;
        long now = System.nanoTime();
        // An unmoved field is read again at most once per REFRESH_NANOS.
        if (!moved && now - readNanos < REFRESH_NANOS) return;
        // The corner snaps to the cell grid so that a re-centred field samples the same spots.
        int ox = moved ? (int) Math.floor((x - half) / CELL) * CELL : originX;
        int oz = moved ? (int) Math.floor((z - half) / CELL) * CELL : originZ;
        float[] h = new float[RES * RES];
        for (int j = 0; j < RES; j++) {
            for (int i = 0; i < RES; i++) {
                // With s = 2, the samples are the cell corner and the points 2 blocks over in x, z
                // and both.
                int bx = ox + i * CELL, bz = oz + j * CELL, s = CELL / 2;
                h[j * RES + i] = Math.max(Math.max(height(level, bx, bz), height(level, bx + s, bz)),
                        Math.max(height(level, bx, bz + s), height(level, bx + s, bz + s)));
            }
        }
        readNanos = now;
        readLevel = level;
        // An unmoved re-read that finds the same heights keeps the version, so no re-upload
        // follows.
        if (!moved && Arrays.equals(h, heights)) return;
        heights = h;
        originX = ox;
        originZ = oz;
        version++;
    }

    /** The surface height at a block column: the first free block above the ground. */
    static float height(ClientLevel level, int x, int z) {
        // MOTION_BLOCKING counts fluids and motion-blocking blocks, so water surfaces count as
        // ground.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
    }

    public static int texId() {
        return texId;
    }

    public static float[] data() {
        return heights;
    }

    public static int version() {
        return version;
    }

    public static float originX() {
        return originX;
    }

    public static float originZ() {
        return originZ;
    }

    public static float cell() {
        return CELL;
    }

    public static int res() {
        return RES;
    }
}
