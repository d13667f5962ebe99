package mobius.dyclouds.client.render.vk;

import java.nio.ByteBuffer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import mobius.dyclouds.client.render.gl.VulkanCloudRenderer;

/**
 * One chunk's faces on the backend-agnostic path: the CPU copy that the mesher made, and where
 * they sit on the device, either a range of the shared arena buffer or a dedicated buffer.
 */
public final class VkChunkData {
    /** Faces in the chunk, 32 bytes each. */
    public int faceCount;
    /** First face in the shared arena buffer, or -1 when the faces are not in the arena. */
    public int offsetFaces = -1;
    /** The chunk's own buffer when its faces did not fit in the arena, else null. */
    public GpuBuffer dedicated;
    /** The faces as the mesher wrote them (little-endian), kept for the compat draw. */
    public ByteBuffer faces;
    /** Compat draw: each face repeated for the six vertices of its quad; made on first use. */
    public GpuBuffer compatVertices;

    public VkChunkData() {
    }

    /** True when the chunk has faces on the device. */
    public boolean hasGeometry() {
        // Both a face count and a location are needed; a released or empty chunk fails this, and
        // drawChunks skips it.
        return faceCount > 0 && (offsetFaces >= 0 || dedicated != null);
    }

    /** Frees the arena range or the dedicated buffer, and the compat vertices. */
    public void close() {
        // Calling this again does nothing more, since release clears the offset and the buffers.
        VulkanCloudRenderer.release(this);
    }
}
