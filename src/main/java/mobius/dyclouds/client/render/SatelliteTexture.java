package mobius.dyclouds.client.render;

import java.nio.FloatBuffer;

import mobius.dyclouds.realweather.SatelliteClouds;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * The newest {@link SatelliteClouds.Field} as a GL R32F texture (row 0 = north), re-uploaded
 * when the field's version changes; the mesher samples it around {@link #originX()}/{@link #originZ()}.
 */
public final class SatelliteTexture {
    private static int tex = -1;
    private static long version = -1;
    private static boolean ready;
    private static double originX, originZ;

    private SatelliteTexture() {}

    /** Uploads the newest field when its version changed; not ready while there is none. */
    public static void update() {
        SatelliteClouds.Field f = SatelliteClouds.latest();
        if (f == null) {
            ready = false;
            return;
        }
        if (f.version() == version && ready) return;
        int prev = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        if (tex < 0) tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        // The game may leave row-length and skip settings from its own uploads.
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        FloatBuffer buf = BufferUtils.createFloatBuffer(f.coverage().length).put(f.coverage()).flip();
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, f.res(), f.res(), 0, GL11.GL_RED, GL11.GL_FLOAT, buf);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prev);
        version = f.version();
        originX = f.centerWorldX();
        originZ = f.centerWorldZ();
        ready = true;
    }

    public static boolean ready() {
        return ready;
    }

    public static int texId() {
        return tex;
    }

    /** World X of the field's centre. */
    public static double originX() {
        return originX;
    }

    /** World Z of the field's centre. */
    public static double originZ() {
        return originZ;
    }

    public static long version() {
        return version;
    }
}
