/*
 * Wraps one GL buffer object used as shader storage and keeps a fixed binding index; allocate and
 * uploadInts bind it to the generic storage target only for the call and then unbind it, while
 * bindBase attaches it to its index so shaders can use it.
 */
package mobius.dyclouds.client.render.gl;

import org.lwjgl.opengl.GL43;

/** A shader storage buffer tied to one binding point. */
public final class Ssbo {
    private final int binding;
    private final int id;

    public Ssbo(int binding) {
        this.binding = binding;
        this.id = GL43.glGenBuffers();
    }

    public void allocate(long bytes, int usage) {
        GL43.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, id);
        GL43.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, bytes, usage);
        GL43.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
    }

    public void uploadInts(int[] data, int usage) {
        GL43.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, id);
        GL43.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, data, usage);
        GL43.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
    }

    public void bindBase() {
        GL43.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, binding, id);
    }

    public int id() {
        return id;
    }

    /** Reads the first 32-bit value back from the GPU (waits for the writes before it). */
    public int readFirstUInt() {
        int[] out = new int[1];
        GL43.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, id);
        // Reads four bytes from offset 0 into the one-element array; GL makes this read wait until
        // earlier GPU writes to the buffer have finished.
        GL43.glGetBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0L, out);
        GL43.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
        return out[0];
    }

    public void close() {
        GL43.glDeleteBuffers(id);
    }
}
