/*
 * Builds a vertex array over one buffer of 2D float positions and draws it instanced, so every
 * instance reuses the same vertices; the only mesh offered is the unit quad, and close frees both
 * GL objects.
 */
package mobius.dyclouds.client.render.gl;

import org.lwjgl.opengl.GL43;

/** A unit quad (two triangles over [0,1]^2 at attribute 0) drawn once per instance. */
public final class InstanceableMesh {
    private final int vao;
    private final int vbo;
    private final int vertices;

    private InstanceableMesh(float[] xy) {
        vertices = xy.length / 2;
        vao = GL43.glGenVertexArrays();
        vbo = GL43.glGenBuffers();
        GL43.glBindVertexArray(vao);
        GL43.glBindBuffer(GL43.GL_ARRAY_BUFFER, vbo);
        GL43.glBufferData(GL43.GL_ARRAY_BUFFER, xy, GL43.GL_STATIC_DRAW);
        GL43.glEnableVertexAttribArray(0);
        // Stride 8 is two 4-byte floats per vertex, starting at offset 0.
        GL43.glVertexAttribPointer(0, 2, GL43.GL_FLOAT, false, 8, 0L);
        GL43.glBindVertexArray(0);
        GL43.glBindBuffer(GL43.GL_ARRAY_BUFFER, 0);
    }

    public static InstanceableMesh quad() {
        // Six vertices: two triangles sharing the (0,0)-(1,1) diagonal.
        return new InstanceableMesh(new float[]{0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1});
    }

    public void drawInstanced(int instances) {
        if (instances <= 0) return;
        GL43.glBindVertexArray(vao);
        GL43.glDrawArraysInstanced(GL43.GL_TRIANGLES, 0, vertices, instances);
        GL43.glBindVertexArray(0);
    }

    public void close() {
        GL43.glDeleteVertexArrays(vao);
        GL43.glDeleteBuffers(vbo);
    }
}
