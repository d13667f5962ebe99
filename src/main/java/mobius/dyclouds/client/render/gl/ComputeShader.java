package mobius.dyclouds.client.render.gl;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL43;

/** A GL program of one compute stage, with the same uniform setters as {@link GlShader}. */
public final class ComputeShader extends GlShader {

    public ComputeShader(ResourceManager resources, Identifier id, Map<String, ?> defines) {
        // A compute program has one stage. Compile and link throw on failure after deleting what
        // they created.
        super(link(compile(GL43.GL_COMPUTE_SHADER, load(resources, id, defines), id)));
    }

    /**
     * Runs the bound program over x*y*z work groups, then waits for its storage writes to be
     * visible to buffer reads and copies (the face count readback) and to later shader reads.
     */
    public void dispatch(int x, int y, int z) {
        // The program must already be bound; dispatch does not bind it.
        GL43.glDispatchCompute(x, y, z);
        GL43.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT | GL43.GL_BUFFER_UPDATE_BARRIER_BIT
                | GL43.GL_VERTEX_ATTRIB_ARRAY_BARRIER_BIT);
    }
}
