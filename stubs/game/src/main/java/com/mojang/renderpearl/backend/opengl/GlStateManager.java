// Stand-in for the game's GlStateManager: state calls forwarded to GL.
package com.mojang.renderpearl.backend.opengl;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * Every call here goes straight to GL, unlike Minecraft's GlStateManager, which caches blend,
 * depth and cull state and skips calls that change nothing.
 */
public final class GlStateManager {
    private GlStateManager() {}

    public static void _activeTexture(int unit) { GL13.glActiveTexture(unit); }
    public static void _bindTexture(int id) { GL11.glBindTexture(GL11.GL_TEXTURE_2D, id); }
    public static void _enableBlend(int drawBuffer) { GL30.glEnablei(GL11.GL_BLEND, drawBuffer); }
    public static void _disableBlend(int drawBuffer) { GL30.glDisablei(GL11.GL_BLEND, drawBuffer); }
    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcA, int dstA) {
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcA, dstA);
    }
    public static void _depthMask(boolean on) { GL11.glDepthMask(on); }
    public static void _depthFunc(int func) { GL11.glDepthFunc(func); }
    public static void _enableDepthTest() { GL11.glEnable(GL11.GL_DEPTH_TEST); }
    public static void _disableDepthTest() { GL11.glDisable(GL11.GL_DEPTH_TEST); }
    public static void _enableCull() { GL11.glEnable(GL11.GL_CULL_FACE); }
    public static void _disableCull() { GL11.glDisable(GL11.GL_CULL_FACE); }
    public static void _viewport(int x, int y, int w, int h) { GL11.glViewport(x, y, w, h); }
    public static void _glBindFramebuffer(int target, int fbo) { GL30.glBindFramebuffer(target, fbo); }
}
