// Stand-in for Minecraft's Minecraft: the client with its window, level, player, renderers, sounds,
// screens and the frame loop (client ticks at 20 a second of game time, 60 frames a second).
package net.minecraft.client;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    /** Game time per frame: the stand-in runs at a fixed 60 frames a second. */
    public static final float TICKS_PER_FRAME = 20f / 60f;
    private static Minecraft instance;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    /** Listeners run at the end of every client tick (the loaders' tick events hang here). */
    public final List<Consumer<Minecraft>> endTickListeners = new ArrayList<>();
    private final Window window;
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final ResourceManager resourceManager = new ResourceManager(Minecraft.class.getClassLoader());
    private final SoundManager soundManager = new SoundManager();
    private final boolean singleplayer;
    private long frames;

    /** Opens the window, makes the device (the GL one, or the one given) and a level with the player at spawn. */
    public Minecraft(int width, int height, boolean singleplayer, java.util.function.Supplier<GpuDevice> device) {
        instance = this;
        this.singleplayer = singleplayer;
        window = new Window(width, height, "Minecraft (stand-in)");
        RenderSystem.initRenderer(device.get());
        gameRenderer = new GameRenderer(this, width, height);
        levelRenderer = new LevelRenderer(this);
        if (!singleplayer) options.serverRenderDistance = 10;
        level = new ClientLevel();
        player = new LocalPlayer(0.5, ClientLevel.terrainHeight(0.5, 0.5), 0.5);
        player.setYRot(180f);
        player.setXRot(-10f);
    }

    public static Minecraft getInstance() { return instance; }

    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public Window getWindow() { return window; }
    public RenderTarget getMainRenderTarget() { return gameRenderer.mainRenderTarget(); }
    public boolean hasSingleplayerServer() { return singleplayer; }
    public boolean isSingleplayer() { return singleplayer; }
    public long frameCount() { return frames; }

    /** Singleplayer pauses while a screen is open. */
    public boolean isPaused() { return singleplayer && screen != null; }

    public void setScreen(Screen s) {
        // The old screen gets no removed() call here, and a null screen stays null even with no
        // level. The game then opens the title or death screen.
        screen = s;
        if (s != null) s.init(this, window.getWidth(), window.getHeight());
    }

    public void setScreenAndShow(Screen s) { setScreen(s); }

    /** One frame: the client ticks due at this frame's game time, then the render, then the window. */
    public void runFrame() {
        int ticks = deltaTracker.advance(TICKS_PER_FRAME, isPaused());
        for (int i = 0; i < ticks; i++) tick();
        gameRenderer.render(deltaTracker);
        RenderTarget rt = gameRenderer.mainRenderTarget();
        window.present(rt.frameBufferId(), rt.width, rt.height);
        frames++;
    }

    /** One client tick: the level and player when not paused, the sounds, then the end-of-tick listeners. */
    public void tick() {
        // Any open screen pauses singleplayer here. The game pauses only for screens that pause
        // the game, and not while the world is open to LAN.
        if (!isPaused() && level != null) {
            level.tick();
            player.tick(level);
        }
        soundManager.tick(isPaused());
        for (Consumer<Minecraft> l : endTickListeners) l.accept(this);
    }

    /** The main target's colour as an image, with the open screen drawn over it. */
    public BufferedImage screenshot(int mouseX, int mouseY) {
        RenderTarget rt = gameRenderer.mainRenderTarget();
        int w = rt.width, h = rt.height;
        ByteBuffer buf = BufferUtils.createByteBuffer(w * h * 4);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, rt.frameBufferId());
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = ((h - 1 - y) * w + x) * 4;
                img.setRGB(x, y, (buf.get(i) & 0xFF) << 16 | (buf.get(i + 1) & 0xFF) << 8 | buf.get(i + 2) & 0xFF);
            }
        }
        if (screen != null) {
            Graphics2D g = img.createGraphics();
            screen.extractRenderState(new GuiGraphicsExtractor(g, w, h), mouseX, mouseY,
                    deltaTracker.getGameTimeDeltaPartialTick(false));
            g.dispose();
        }
        return img;
    }

    public void close() {
        soundManager.stop();
        GpuDevice d = RenderSystem.tryGetDevice();
        if (d != null) d.close();
        gameRenderer.mainRenderTarget().destroyBuffers();
        window.close();
        instance = null;
    }
}
