// Stand-in for Voxy's GL texture wrapper: a GL texture name in a public field.
package me.cortex.voxy.client.core.gl;

public final class GlTexture {
    public final int id;

    public GlTexture(int id) {
        this.id = id;
    }
}
