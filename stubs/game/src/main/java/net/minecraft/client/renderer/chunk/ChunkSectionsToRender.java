// Stand-in for Minecraft's ChunkSectionsToRender: the terrain to draw in the main pass.
package net.minecraft.client.renderer.chunk;

public record ChunkSectionsToRender(int vertexArray, int indexCount) {
}
