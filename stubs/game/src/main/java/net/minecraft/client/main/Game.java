// Stand-in launcher part, inside the game's class loader: applies the mods' mixins, starts the client
// and the loader, and runs the typed commands.
package net.minecraft.client.main;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.backend.opengl.GlDevice;
import com.mojang.renderpearl.backend.recording.RecordingDevice;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;

public final class Game implements Function<String, String>, AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private final Minecraft mc;
    private final String modId;
    private double mouseX, mouseY;

    private Game(Minecraft mc, String modId) {
        this.mc = mc;
        this.modId = modId;
    }

    /** Options as the launcher parsed them: loader, backend, multiplayer, dir, modid. */
    public static Game start(Map<String, String> opts) throws Exception {
        ClassLoader cl = Game.class.getClassLoader();
        Path gameDir = Path.of(opts.get("dir")).toAbsolutePath();
        Files.createDirectories(gameDir.resolve("config"));
        List<ModLoader> loaders = new ArrayList<>();
        ServiceLoader.load(ModLoader.class, cl).forEach(loaders::add);
        if (loaders.size() != 1) throw new IllegalStateException("Expected one loader stand-in, found " + loaders.size());
        ModLoader loader = loaders.get(0);
        List<String> configs = loader.discover(cl, gameDir);
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String c : configs) Mixins.addConfiguration(c);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        LOGGER.info("Mixin configs applied: {}", configs);
        boolean gl = opts.get("backend").toLowerCase(Locale.ROOT).contains("opengl");
        Supplier<GpuDevice> device = gl ? GlDevice::new : RecordingDevice::new;
        boolean single = !Boolean.parseBoolean(opts.get("multiplayer"));
        Minecraft mc = new Minecraft(854, 480, single, device);
        LOGGER.info("Started the stand-in game: loader {}, backend {}, {}, game dir {}", loader.name(),
                com.mojang.blaze3d.systems.RenderSystem.getDevice().getDeviceInfo().backendName(),
                single ? "singleplayer" : "multiplayer", gameDir);
        loader.initMods(mc);
        return new Game(mc, opts.getOrDefault("modid", "dynamicclouds"));
    }

    @Override
    public String apply(String line) {
        String[] a = line.trim().split("\\s+");
        String out;
        try {
            out = run(a);
        } catch (Exception e) {
            e.printStackTrace();
            out = "error: " + e;
        }
        System.out.println(out);
        return out;
    }

    private String run(String[] a) throws Exception {
        Screen s = mc.screen;
        LocalPlayer p = mc.player;
        switch (a[0]) {
            case "frames" -> {
                int n = Integer.parseInt(a[1]);
                for (int i = 0; i < n; i++) mc.runFrame();
                return "rendered " + n + " frames (game time " + mc.level.getGameTime() + ", passes "
                        + mc.levelRenderer.lastFramePasses() + ")"
                        + (com.mojang.blaze3d.systems.RenderSystem.getDevice() instanceof RecordingDevice r ? "; device: " + r.describe() : "");
            }
            case "shot" -> {
                File f = new File(a[1]).getAbsoluteFile();
                if (f.getParentFile() != null) f.getParentFile().mkdirs();
                ImageIO.write(mc.screenshot((int) mouseX, (int) mouseY), "png", f);
                return "wrote " + f + (s != null ? " with " + s.getClass().getSimpleName() : "");
            }
            case "config" -> {
                for (ModsList list : ServiceLoader.load(ModsList.class, Game.class.getClassLoader())) {
                    Screen screen = list.configScreen(mc, modId, s);
                    if (screen != null) {
                        mc.setScreen(screen);
                        return "opened " + screen.getClass().getName();
                    }
                }
                return "no settings screen for " + modId;
            }
            case "close" -> {
                return key(s, GLFW.GLFW_KEY_ESCAPE, "Escape");
            }
            case "key" -> {
                Field f = GLFW.class.getField("GLFW_KEY_" + a[1].toUpperCase(Locale.ROOT));
                return key(s, f.getInt(null), a[1]);
            }
            case "click" -> {
                if (s == null) return "no screen open";
                mouseX = Double.parseDouble(a[1]);
                mouseY = Double.parseDouble(a[2]);
                boolean used = s.mouseClicked(mouseX, mouseY, 0);
                s.mouseReleased(mouseX, mouseY, 0);
                return "click at " + a[1] + " " + a[2] + (used ? " handled" : " not handled") + screenNow();
            }
            case "drag" -> {
                if (s == null) return "no screen open";
                double x1 = Double.parseDouble(a[1]), y1 = Double.parseDouble(a[2]);
                double x2 = Double.parseDouble(a[3]), y2 = Double.parseDouble(a[4]);
                s.mouseClicked(x1, y1, 0);
                int steps = 10;
                for (int i = 1; i <= steps; i++) {
                    double dx = (x2 - x1) / steps, dy = (y2 - y1) / steps;
                    s.mouseDragged(x1 + dx * i, y1 + dy * i, 0, dx, dy);
                }
                s.mouseReleased(x2, y2, 0);
                mouseX = x2;
                mouseY = y2;
                return "dragged from " + a[1] + " " + a[2] + " to " + a[3] + " " + a[4] + screenNow();
            }
            case "scroll" -> {
                if (s == null) return "no screen open";
                mouseX = Double.parseDouble(a[1]);
                mouseY = Double.parseDouble(a[2]);
                boolean used = s.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(a[3]));
                return "scroll " + a[3] + " at " + a[1] + " " + a[2] + (used ? " handled" : " not handled");
            }
            case "weather" -> {
                switch (a[1]) {
                    case "clear" -> mc.level.setWeather(0f, 0f);
                    case "rain" -> mc.level.setWeather(1f, 0f);
                    case "thunder" -> mc.level.setWeather(1f, 1f);
                    default -> { return "weather clear|rain|thunder"; }
                }
                return "weather " + a[1];
            }
            case "time" -> {
                mc.level.setDayTime(Long.parseLong(a[1]));
                return "day time " + mc.level.getDayTime();
            }
            case "tp" -> {
                p.setPos(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                p.setDeltaMovement(0, 0, 0);
                return "teleported to " + p.position();
            }
            case "look" -> {
                p.setYRot(Float.parseFloat(a[1]));
                p.setXRot(Float.parseFloat(a[2]));
                return "looking yaw " + p.getYRot() + " pitch " + p.getXRot();
            }
            case "glide" -> {
                p.setFallFlying(a[1].equals("on"));
                return "gliding " + (p.isFallFlying() ? "on" : "off");
            }
            case "status" -> {
                return status();
            }
            case "quit" -> {
                close();
                return "bye";
            }
            default -> {
                for (StandinCommand c : ServiceLoader.load(StandinCommand.class, Game.class.getClassLoader())) {
                    if (c.name().equals(a[0])) return c.run(mc, java.util.Arrays.copyOfRange(a, 1, a.length));
                }
                return "unknown command: " + a[0];
            }
        }
    }

    private String key(Screen s, int key, String name) {
        if (s == null) return "no screen open";
        boolean used = s.keyPressed(key, 0, 0);
        return "key " + name + (used ? " handled" : " not handled") + screenNow();
    }

    private String screenNow() {
        return "; screen: " + (mc.screen == null ? "none" : mc.screen.getClass().getSimpleName());
    }

    private String status() {
        LocalPlayer p = mc.player;
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ROOT, "player %s velocity %s yaw %.1f pitch %.1f%s%n", p.position(),
                p.getDeltaMovement(), p.getYRot(), p.getXRot(), p.isFallFlying() ? " gliding" : ""));
        sb.append(String.format(Locale.ROOT, "level rain %.2f thunder %.2f day time %d game time %d, %s%n",
                mc.level.getRainLevel(1f), mc.level.getThunderLevel(1f), mc.level.getDayTime(),
                mc.level.getGameTime(), mc.isSingleplayer() ? "singleplayer" : "multiplayer"));
        sb.append("screen ").append(mc.screen == null ? "none" : mc.screen.getClass().getSimpleName())
                .append(", passes ").append(mc.levelRenderer.lastFramePasses());
        List<SoundInstance> sounds = mc.getSoundManager().playing();
        sb.append(System.lineSeparator()).append(sounds.size()).append(" sounds playing");
        for (SoundInstance si : sounds) {
            sb.append(String.format(Locale.ROOT, "%nsound %s volume %.3f pitch %.2f%s", si.getLocation(), si.getVolume(),
                    si.getPitch(), si.isLooping() ? " looping" : ""));
        }
        return sb.toString();
    }

    @Override
    public void close() {
        if (Minecraft.getInstance() == mc) mc.close();
    }
}
