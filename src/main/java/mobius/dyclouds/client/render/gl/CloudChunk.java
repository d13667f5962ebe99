package mobius.dyclouds.client.render.gl;

import mobius.dyclouds.client.render.vk.VkChunkData;

/** One meshed chunk of cloud faces on an LOD ring: its GL face buffer, or its data on the non-GL path. */
public final class CloudChunk {
    /**
     * Ring level and chunk coordinates on that ring, fixed for the chunk's life.
     */
    public final int lod, cx, cz;
    /** Set when the chunk should be regenerated (evolution, terrain changes). */
    public boolean stale;
    /** Evolution clock at generation; the oldest chunks are regenerated first. */
    public double evoStamp;
    /** The faces, {@code BYTES_PER_FACE} each; null when the chunk is empty. */
    public Ssbo buffer;
    public int faceCount;
    public VkChunkData vk;

    public CloudChunk(int lod, int cx, int cz) {
        this.lod = lod;
        this.cx = cx;
        this.cz = cz;
    }

    public boolean hasGeometry() {
        return buffer != null && faceCount > 0;
    }

    /**
     * Frees the resources of both paths. Calling it again does nothing more, since both are
     * nulled.
     */
    public void close() {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
        if (vk != null) {
            vk.close();
            vk = null;
        }
        faceCount = 0;
    }
}
