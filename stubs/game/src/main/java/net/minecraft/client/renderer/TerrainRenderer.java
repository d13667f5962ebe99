// Stand-in for the game's terrain drawing: the level's height function as a plain coloured mesh
// around the camera, lit by the sun and fading into the sky at its edge.
package net.minecraft.client.renderer;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

public class TerrainRenderer {
    /** Cells per side, blocks per cell: the mesh spans RES * CELL blocks around its centre. */
    static final int RES = 128, CELL = 4;
    private static final String VSH = """
            #version 430 core
            layout(location = 0) in vec3 Pos;
            layout(location = 1) in vec3 Col;
            uniform mat4 ProjMat;
            uniform mat4 ViewMat;
            uniform vec3 CamPos;
            out vec3 vCol;
            out float vDist;
            void main() {
                vec3 p = Pos - CamPos;
                gl_Position = ProjMat * ViewMat * vec4(p, 1.0);
                vCol = Col;
                vDist = length(p.xz);
            }
            """;
    private static final String FSH = """
            #version 430 core
            in vec3 vCol;
            in float vDist;
            uniform vec3 FogColor;
            uniform float Light;
            uniform float FogEnd;
            out vec4 fragColor;
            void main() {
                float f = clamp((vDist - FogEnd * 0.7) / (FogEnd * 0.3), 0.0, 1.0);
                fragColor = vec4(mix(vCol * Light, FogColor, f), 1.0);
            }
            """;
    private final int program;
    private final int vao;
    private final int vbo;
    private final int ibo;
    private int centreX = Integer.MIN_VALUE, centreZ;

    public TerrainRenderer() {
        program = program(VSH, FSH);
        vao = GL30.glGenVertexArrays();
        vbo = GL20.glGenBuffers();
        ibo = GL20.glGenBuffers();
        GL30.glBindVertexArray(vao);
        GL20.glBindBuffer(GL20.GL_ARRAY_BUFFER, vbo);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 3, GL20.GL_FLOAT, false, 24, 0);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 3, GL20.GL_FLOAT, false, 24, 12);
        IntBuffer idx = BufferUtils.createIntBuffer(RES * RES * 6);
        for (int i = 0; i < RES; i++) {
            for (int j = 0; j < RES; j++) {
                int a = i * (RES + 1) + j, b = a + 1, c = a + RES + 1, d = c + 1;
                idx.put(a).put(c).put(b).put(b).put(c).put(d);
            }
        }
        idx.flip();
        GL20.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, ibo);
        GL20.glBufferData(GL20.GL_ELEMENT_ARRAY_BUFFER, idx, GL20.GL_STATIC_DRAW);
        GL30.glBindVertexArray(0);
    }

    /** A linked program of a vertex and a fragment source (also for the Iris and LOD stand-ins); throws with the log. */
    public static int program(String vsh, String fsh) {
        int program = GL20.glCreateProgram();
        for (int i = 0; i < 2; i++) {
            int s = GL20.glCreateShader(i == 0 ? GL20.GL_VERTEX_SHADER : GL20.GL_FRAGMENT_SHADER);
            GL20.glShaderSource(s, i == 0 ? vsh : fsh);
            GL20.glCompileShader(s);
            if (GL20.glGetShaderi(s, GL20.GL_COMPILE_STATUS) == 0) throw new IllegalStateException(GL20.glGetShaderInfoLog(s));
            GL20.glAttachShader(program, s);
            GL20.glDeleteShader(s);
        }
        GL20.glLinkProgram(program);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
        return program;
    }

    /** Rebuilds the mesh when the camera has moved an eighth of its span; gives what to draw. */
    public ChunkSectionsToRender prepare(double camX, double camZ) {
        // The game rebuilds chunk sections as their blocks change. Here the whole grid is rebuilt
        // only when the camera crosses a step of RES*CELL/8 = 128*4/8 = 64 blocks.
        int cx = (int) Math.floor(camX / (RES * CELL / 8.0)) * (RES * CELL / 8);
        int cz = (int) Math.floor(camZ / (RES * CELL / 8.0)) * (RES * CELL / 8);
        if (cx != centreX || cz != centreZ) {
            centreX = cx;
            centreZ = cz;
            FloatBuffer data = BufferUtils.createFloatBuffer((RES + 1) * (RES + 1) * 6);
            for (int i = 0; i <= RES; i++) {
                for (int j = 0; j <= RES; j++) {
                    double x = cx + (j - RES / 2) * CELL, z = cz + (i - RES / 2) * CELL;
                    double h = ClientLevel.terrainHeight(x, z);
                    double gx = ClientLevel.terrainHeight(x + 1, z) - h, gz = ClientLevel.terrainHeight(x, z + 1) - h;
                    double len = Math.sqrt(gx * gx + 1 + gz * gz);
                    float shade = (float) Math.max(0.25, (-gx * 0.4 + 0.8 - gz * 0.3) / len);
                    // Each vertex gets one flat colour instead of block textures. It is snow above
                    // y 185, rock where the surface normal tilts more than about 53 degrees from
                    // vertical (1/len below 0.6), and grass otherwise.
                    boolean rock = 1 / len < 0.6;
                    float r = h > 185 ? 0.95f : rock ? 0.5f : 0.33f;
                    float g = h > 185 ? 0.95f : rock ? 0.48f : 0.6f;
                    float b = h > 185 ? 0.98f : rock ? 0.45f : 0.22f;
                    data.put((float) x).put((float) h).put((float) z).put(r * shade).put(g * shade).put(b * shade);
                }
            }
            data.flip();
            GL20.glBindBuffer(GL20.GL_ARRAY_BUFFER, vbo);
            GL20.glBufferData(GL20.GL_ARRAY_BUFFER, data, GL20.GL_DYNAMIC_DRAW);
            GL20.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
        }
        return new ChunkSectionsToRender(vao, RES * RES * 6);
    }

    /** Draws the mesh with depth into the bound framebuffer. */
    public void draw(ChunkSectionsToRender sections, Matrix4f proj, Matrix4f view, double camX, double camY, double camZ,
            float[] fogColor, float light) {
        GL43.glEnable(GL43.GL_DEPTH_TEST);
        GL43.glDepthFunc(GL43.GL_LEQUAL);
        GL43.glDepthMask(true);
        GL43.glDisablei(GL43.GL_BLEND, 0);
        GL43.glDisable(GL43.GL_CULL_FACE);
        GL43.glColorMask(true, true, true, true);
        GL20.glUseProgram(program);
        float[] m = new float[16];
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "ProjMat"), false, proj.get(m));
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "ViewMat"), false, view.get(m));
        GL20.glUniform3f(GL20.glGetUniformLocation(program, "CamPos"), (float) camX, (float) camY, (float) camZ);
        GL20.glUniform3f(GL20.glGetUniformLocation(program, "FogColor"), fogColor[0], fogColor[1], fogColor[2]);
        GL20.glUniform1f(GL20.glGetUniformLocation(program, "Light"), light);
        // The fog fades over the outer 30% of a fixed radius of 256 - 8 = 248 blocks, so from
        // about 174 blocks outward. It does not follow the render distance as the game's fog does.
        GL20.glUniform1f(GL20.glGetUniformLocation(program, "FogEnd"), RES * CELL / 2f - CELL * 2);
        GL30.glBindVertexArray(sections.vertexArray());
        GL20.glDrawElements(GL20.GL_TRIANGLES, sections.indexCount(), GL20.GL_UNSIGNED_INT, 0L);
        GL30.glBindVertexArray(0);
        GL20.glUseProgram(0);
    }
}
