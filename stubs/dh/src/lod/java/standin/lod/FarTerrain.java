// Stand-in helper for the LOD mods' stand-ins (Distant Horizons, Voxy; compiled into both): their far LOD
// terrain, a ridge ring 1000 to 1600 blocks around the world origin, well past the game's own terrain. It is
// drawn with the LOD mod's own projection into the mod's own depth texture and, where the game's terrain
// left sky, into the main target's colour.
package standin.lod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.TerrainRenderer;

public final class FarTerrain {
    /** The LOD render's near and far planes. */
    public static final float NEAR = 16f, FAR = 6000f;
    /** Segments around the ring, as in the vertex shader. */
    private static final int SEGMENTS = 256;
    private static final String VSH = """
            #version 430 core
            uniform mat4 ProjMat;
            uniform mat4 ViewMat;
            uniform vec3 CamPos;
            out float vHeight;
            out float vShade;
            const int SEGMENTS = 256;
            const int CORNER[6] = int[](0, 1, 2, 2, 1, 3);
            float crest(float a) { return 250.0 + 90.0 * sin(a * 5.0) * cos(a * 3.0); }
            void main() {
                int quad = gl_VertexID / 6, k = CORNER[gl_VertexID % 6];
                int seg = quad / 2 + (k & 1), row = quad % 2 + (k >> 1);
                float a = 6.2831853 * float(seg) / float(SEGMENTS);
                float y = row == 1 ? crest(a) : 40.0;
                float r = row == 0 ? 1000.0 : row == 1 ? 1250.0 : 1600.0;
                vec3 p = vec3(cos(a) * r, y, sin(a) * r);
                vHeight = y;
                vShade = quad % 2 == 0 ? 0.85 : 0.6;
                gl_Position = ProjMat * ViewMat * vec4(p - CamPos, 1.0);
            }
            """;
    private static final String FSH = """
            #version 430 core
            in float vHeight;
            in float vShade;
            uniform sampler2D MainDepth;
            out vec4 fragColor;
            void main() {
                float sky = texelFetch(MainDepth, ivec2(gl_FragCoord.xy), 0).r >= 1.0 ? 1.0 : 0.0;
                vec3 col = mix(vec3(0.32, 0.45, 0.28), vec3(0.62, 0.6, 0.6), clamp((vHeight - 60.0) / 220.0, 0.0, 1.0));
                fragColor = vec4(col * vShade, sky);
            }
            """;
    private final int program = TerrainRenderer.program(VSH, FSH);
    private final int vao = GL30.glGenVertexArrays();
    private final int fbo = GL30.glGenFramebuffers();
    private final int depthTex = GL11.glGenTextures();
    private int width = -1, height = -1;

    /** The LOD projection: the camera's field of view and aspect with the LOD near and far planes, depth 0..1. */
    public static Matrix4f lodProjection(Matrix4f cameraProj) {
        float fovy = 2f * (float) Math.atan(1.0 / cameraProj.m11());
        return new Matrix4f().perspective(fovy, cameraProj.m11() / cameraProj.m00(), NEAR, FAR, true);
    }

    /** The GL depth texture the LOD terrain renders into, at the main target's size. */
    public int depthTexture() {
        return depthTex;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Renders the LOD terrain for this frame (forward depth, cleared to 1). */
    public void render(Matrix4f lodProj, Matrix4f view, double camX, double camY, double camZ) {
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        int prevFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        if (main.width != width || main.height != height) {
            width = main.width;
            height = main.height;
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTex);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, width, height, 0,
                    GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (java.nio.ByteBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        }
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D,
                ((GlTexture) main.getColorTexture()).glId(), 0);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTex, 0);
        GL11.glViewport(0, 0, width, height);
        GL11.glDepthMask(true);
        GL11.glClearDepth(1.0);
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LESS);
        GL11.glEnable(GL11.GL_BLEND);
        GL20.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ZERO, GL11.GL_ONE);
        GL20.glUseProgram(program);
        float[] m = new float[16];
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "ProjMat"), false, lodProj.get(m));
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "ViewMat"), false, view.get(m));
        GL20.glUniform3f(GL20.glGetUniformLocation(program, "CamPos"), (float) camX, (float) camY, (float) camZ);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, ((GlTexture) main.getDepthTexture()).glId());
        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, SEGMENTS * 2 * 6);
        GL30.glBindVertexArray(0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL20.glUseProgram(0);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevFbo);
    }
}
