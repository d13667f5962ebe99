// Stand-in for Voxy's viewport: the projection of its LOD render and the frame it belongs to.
package me.cortex.voxy.client.core.rendering;

import org.joml.Matrix4f;

public class Viewport<A extends Viewport<A>> {
    public final Matrix4f projection = new Matrix4f();
    public int frameId;
}
