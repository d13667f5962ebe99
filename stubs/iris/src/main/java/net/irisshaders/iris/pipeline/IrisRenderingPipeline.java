// Stand-in for Iris's shader pack pipeline: the pack's clouds program writes into the pack's own colour
// texture (with the main depth), which the pack composites over the main target at the end of the level.
package net.irisshaders.iris.pipeline;

import java.util.Map;

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.irisshaders.iris.pipeline.programs.FallbackShader;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.irisshaders.iris.pipeline.programs.ShaderMap;
import net.minecraft.client.renderer.TerrainRenderer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public class IrisRenderingPipeline implements WorldRenderingPipeline {
    public boolean isBeforeTranslucent = true;
    private final int mainColor, mainDepth, width, height;
    private final int packColor = GL11.glGenTextures();
    private final GlFramebuffer before, after, composite;
    private final ShaderMap shaderMap;
    private final int program, vao = GL30.glGenVertexArrays();

    IrisRenderingPipeline(int mainColor, int mainDepth, int width, int height, boolean fallbackClouds) {
        this.mainColor = mainColor;
        this.mainDepth = mainDepth;
        this.width = width;
        this.height = height;
        int prevTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, packColor);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
        before = new GlFramebuffer(packColor, mainDepth);
        after = new GlFramebuffer(packColor, mainDepth);
        composite = new GlFramebuffer(mainColor, 0);
        Object clouds = fallbackClouds ? new FallbackShader(before, after) : new ExtendedShader(before, after);
        // Only the clouds program exists here; Iris's shader map holds a program for each kind of
        // geometry.
        shaderMap = new ShaderMap(Map.of(ShaderKey.CLOUDS, clouds));
        // Iris runs the pack's composite and final programs; this only copies one colour texture
        // over the main target with a fixed blend.
        program = TerrainRenderer.program("#version 330 core\nvoid main(){vec2 p=vec2((gl_VertexID<<1)&2,gl_VertexID&2);"
                + "gl_Position=vec4(p*2.0-1.0,0.0,1.0);}",
                "#version 330 core\nuniform sampler2D Pack;out vec4 o;"
                + "void main(){o=texelFetch(Pack,ivec2(gl_FragCoord.xy),0);}");
    }

    public ShaderMap getShaderMap() {
        return shaderMap;
    }

    /** The pack's colour texture, which its clouds program writes into. */
    public int packColorTexture() {
        return packColor;
    }

    boolean matches(int color, int depth, int w, int h) {
        return color == mainColor && depth == mainDepth && w == width && h == height;
    }

    /** Start of the level render: the pack's colour texture starts empty. */
    public void beginLevel() {
        isBeforeTranslucent = true;
        int prev = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        before.bindAsDrawBuffer();
        GL11.glClearColor(0f, 0f, 0f, 0f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prev);
    }

    /** End of the level render: composites the pack's colour over the main target by its alpha. */
    public void finishLevel() {
        isBeforeTranslucent = false;
        int prev = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        composite.bindAsDrawBuffer();
        GL11.glViewport(0, 0, width, height);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glEnable(GL11.GL_BLEND);
        GL30.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ZERO, GL11.GL_ONE);
        GL20.glUseProgram(program);
        GL30.glActiveTexture(GL30.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, packColor);
        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        GL30.glBindVertexArray(0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL20.glUseProgram(0);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prev);
    }

    @Override
    public void destroy() {
        before.destroy();
        after.destroy();
        composite.destroy();
        GL11.glDeleteTextures(packColor);
        GL20.glDeleteProgram(program);
        GL30.glDeleteVertexArrays(vao);
    }
}
