package mobius.dyclouds.client.render.gl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL43;

/**
 * A linked GL program over a vertex and a fragment stage. Uniforms are set by name through
 * glProgramUniform, so a setter works whether or not the program is bound; a name the program
 * lacks is skipped.
 */
public class GlShader {
    protected final int program;
    private final Map<String, int[]> uniforms = new HashMap<>(); // name -> {location, array size}

    public GlShader(ResourceManager resources, Identifier vertex, Identifier fragment) {
        this(link(compile(GL43.GL_VERTEX_SHADER, load(resources, vertex, null), vertex),
                compile(GL43.GL_FRAGMENT_SHADER, load(resources, fragment, null), fragment)));
    }

    protected GlShader(int program) {
        this.program = program;
        // Locations are looked up once here; the setters only read the map.
        int n = GL43.glGetProgrami(program, GL43.GL_ACTIVE_UNIFORMS);
        var size = BufferUtils.createIntBuffer(1);
        var type = BufferUtils.createIntBuffer(1);
        for (int i = 0; i < n; i++) {
            // Names are capped at 256 characters. size receives the array length, which is 1 for a
            // non-array.
            String name = GL43.glGetActiveUniform(program, i, 256, size, type);
            int loc = GL43.glGetUniformLocation(program, name);
            if (loc < 0) continue; // block members have no location
            // Arrays are reported as "Name[0]"; they are set through their base name.
            if (name.endsWith("[0]")) name = name.substring(0, name.length() - 3);
            uniforms.put(name, new int[]{loc, size.get(0)});
        }
    }

    /**
     * Reads a shader source from the resources. Lines {@code #include "file"} are replaced by that
     * file from the same folder (the shared cloud test lives in one file), and with defines each
     * becomes a {@code #define} line after the {@code #version} line.
     */
    static String load(ResourceManager resources, Identifier id, Map<String, ?> defines) {
        String src;
        // A missing resource and a failed read both end in IllegalStateException.
        try (InputStream in = resources.getResource(id).orElseThrow(
                () -> new IllegalStateException("missing shader " + id)).open()) {
            src = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read shader " + id, e);
        }
        StringBuilder out = new StringBuilder();
        // The folder part of the path with its trailing slash, or empty when the path has no
        // slash.
        String dir = id.getPath().substring(0, id.getPath().lastIndexOf('/') + 1);
        for (String line : src.split("\n", -1)) {
            String t = line.trim();
            if (t.startsWith("#include")) {
                // The file name is taken between the first and last quote on the line.
                String file = t.substring(t.indexOf('"') + 1, t.lastIndexOf('"'));
                // Included files are loaded recursively, without defines, and resolved against the
                // includer's folder.
                out.append(load(resources, Identifier.fromNamespaceAndPath(id.getNamespace(), dir + file), null));
            } else {
                out.append(line).append('\n');
                if (t.startsWith("#version") && defines != null) {
                    // Defines go right after #version, since GLSL wants that line before
                    // everything else.
                    defines.forEach((k, v) -> out.append("#define ").append(k).append(' ').append(v).append('\n'));
                }
            }
        }
        return out.toString();
    }

    static int compile(int stage, String src, Identifier id) {
        int s = GL43.glCreateShader(stage);
        GL43.glShaderSource(s, src);
        GL43.glCompileShader(s);
        if (GL43.glGetShaderi(s, GL43.GL_COMPILE_STATUS) == 0) {
            String log = GL43.glGetShaderInfoLog(s);
            GL43.glDeleteShader(s);
            throw new IllegalStateException("[Dynamic Clouds] shader " + id + " failed to compile:\n" + log);
        }
        return s;
    }

    static int link(int... stages) {
        int p = GL43.glCreateProgram();
        for (int s : stages) GL43.glAttachShader(p, s);
        GL43.glLinkProgram(p);
        // Once linked, the program no longer needs its stages, so they are detached and deleted
        // whether or not the link succeeded.
        for (int s : stages) {
            GL43.glDetachShader(p, s);
            GL43.glDeleteShader(s);
        }
        if (GL43.glGetProgrami(p, GL43.GL_LINK_STATUS) == 0) {
            String log = GL43.glGetProgramInfoLog(p);
            GL43.glDeleteProgram(p);
            throw new IllegalStateException("[Dynamic Clouds] shader program failed to link:\n" + log);
        }
        return p;
    }

    public void bind() {
        GL43.glUseProgram(program);
    }

    public static void unbind() {
        GL43.glUseProgram(0);
    }

    /** Binds the named shader storage block to a buffer binding point. */
    public void bindStorageBlock(String name, int binding) {
        int idx = GL43.glGetProgramResourceIndex(program, GL43.GL_SHADER_STORAGE_BLOCK, name);
        // A block the program lacks is skipped, as unknown uniforms are.
        if (idx != GL43.GL_INVALID_INDEX) GL43.glShaderStorageBlockBinding(program, idx, binding);
    }

    private int loc(String name) {
        int[] u = uniforms.get(name);
        return u == null ? -1 : u[0];
    }

    public void setInt(String name, int v) {
        int l = loc(name);
        if (l >= 0) GL43.glProgramUniform1i(program, l, v);
    }

    public void setFloat(String name, float v) {
        int l = loc(name);
        if (l >= 0) GL43.glProgramUniform1f(program, l, v);
    }

    public void setVec2(String name, float x, float y) {
        int l = loc(name);
        if (l >= 0) GL43.glProgramUniform2f(program, l, x, y);
    }

    public void setVec3(String name, float x, float y, float z) {
        int l = loc(name);
        if (l >= 0) GL43.glProgramUniform3f(program, l, x, y, z);
    }

    public void setVec4(String name, float x, float y, float z, float w) {
        int l = loc(name);
        if (l >= 0) GL43.glProgramUniform4f(program, l, x, y, z, w);
    }

    public void setIVec3(String name, int x, int y, int z) {
        int l = loc(name);
        if (l >= 0) GL43.glProgramUniform3i(program, l, x, y, z);
    }

    public void setMat4(String name, Matrix4f m) {
        int l = loc(name);
        // JOML writes column-major, which GL takes untransposed.
        if (l >= 0) GL43.glProgramUniformMatrix4fv(program, l, false, m.get(new float[16]));
    }

    /** Sets a float[] uniform; values past the uniform's declared length are left out. */
    public void setFloatArray(String name, float[] v) {
        int[] u = uniforms.get(name);
        if (u == null || v == null) return;
        // Example: a uniform declared float[16] given 20 values receives the first 16.
        int n = Math.min(v.length, u[1]);
        if (n == v.length) GL43.glProgramUniform1fv(program, u[0], v);
        else GL43.glProgramUniform1fv(program, u[0], Arrays.copyOf(v, n));
    }

    public int glId() {
        return program;
    }

    public void close() {
        GL43.glDeleteProgram(program);
    }
}
