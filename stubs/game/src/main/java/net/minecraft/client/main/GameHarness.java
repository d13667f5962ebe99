// Stand-in launcher part: starts the stand-in game with the mod for a loader, optional mods, a backend,
// single- or multiplayer and a game folder, and runs typed commands. Main (stubs/start.sh) and tests
// both start the game through here. The class path entries come from marker resources: the mod's
// dynamicclouds.mixins.json, META-INF/standin-<name>.txt for each stand-in, Mixin's own jar.
package net.minecraft.client.main;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;

public final class GameHarness implements AutoCloseable {
    public static final List<String> OPTIONAL_MODS = List.of("yacl", "iris", "dh", "voxy");
    private final GameClassLoader loader;
    private final Function<String, String> game;
    private final boolean capture;
    private final String startOutput;

    private GameHarness(Map<String, String> opts, boolean capture) throws Exception {
        this.capture = capture;
        List<URL> urls = new ArrayList<>();
        urls.add(root("META-INF/standin-game.txt", "the game stand-in (stubs/game)"));
        String ld = opts.get("loader");
        if (!ld.equals("fabric") && !ld.equals("neoforge")) throw new IllegalArgumentException("--loader fabric|neoforge");
        urls.add(root("META-INF/standin-" + ld + ".txt", "the " + ld + " stand-in"));
        if (ld.equals("fabric")) urls.add(root("META-INF/standin-modmenu.txt", "the Mod Menu stand-in"));
        for (String m : opts.get("mods").split(",")) {
            if (m.isBlank()) continue;
            if (!OPTIONAL_MODS.contains(m)) throw new IllegalArgumentException("unknown mod " + m + " (one of " + OPTIONAL_MODS + ")");
            urls.add(root("META-INF/standin-" + m + ".txt", "the " + m + " stand-in"));
        }
        String modJar = System.getProperty("standin.mod");
        urls.add(modJar != null ? new File(modJar).toURI().toURL() : root("dynamicclouds.mixins.json", "the mod"));
        urls.add(root("org/spongepowered/asm/launch/MixinBootstrap.class", "the Mixin library"));
        System.setProperty("standin.loader", ld);
        System.setProperty("standin.mods", opts.get("mods"));
        System.setProperty("standin.backend", opts.get("backend"));
        System.setProperty("standin.multiplayer", opts.get("multiplayer"));
        System.setProperty("standin.dh.noProxyTexture", opts.get("dh-no-proxy-texture"));
        loader = new GameClassLoader(urls.toArray(URL[]::new), GameHarness.class.getClassLoader());
        Object[] made = new Object[1];
        startOutput = inGame(() -> {
            made[0] = loader.loadClass("net.minecraft.client.main.Game").getMethod("start", Map.class).invoke(null, opts);
            return "";
        });
        @SuppressWarnings("unchecked")
        Function<String, String> g = (Function<String, String>) made[0];
        game = g;
    }

    /** Starts with the options of stubs/start.sh: --loader, --mods, --backend, --multiplayer, --dir,
     *  --dh-no-proxy-texture. Output is captured (and still printed) for startOutput() and run(). */
    public static GameHarness start(String... args) throws Exception {
        return new GameHarness(parse(args), true);
    }

    public static GameHarness start(String loader, List<String> mods, String backend, boolean singleplayer, Path gameDir)
            throws Exception {
        return start("--loader", loader, "--mods", String.join(",", mods), "--backend", backend,
                singleplayer ? "--singleplayer" : "--multiplayer", "--dir", gameDir.toString());
    }

    static GameHarness startUncaptured(String... args) throws Exception {
        return new GameHarness(parse(args), false);
    }

    static Map<String, String> parse(String[] args) {
        Map<String, String> o = new LinkedHashMap<>(Map.of("loader", "fabric", "mods", "", "backend", "opengl",
                "multiplayer", "false", "dir", "run", "dh-no-proxy-texture", "false"));
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--loader", "--mods", "--backend", "--dir" -> o.put(args[i].substring(2), args[++i]);
                case "--multiplayer" -> o.put("multiplayer", "true");
                case "--singleplayer" -> o.put("multiplayer", "false");
                case "--dh-no-proxy-texture" -> o.put("dh-no-proxy-texture", "true");
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        return o;
    }

    private URL root(String marker, String what) throws IOException {
        URL u = GameHarness.class.getClassLoader().getResource(marker);
        if (u == null) throw new IllegalStateException(what + " is not on the class path (no " + marker + "); build first");
        String s = u.toString();
        if (s.startsWith("jar:")) return new URL(s.substring(4, s.indexOf("!/")));
        return new URL(s.substring(0, s.length() - marker.length()));
    }

    /** Runs each command line; gives all that was printed meanwhile (command replies and log lines). */
    public String run(String... lines) {
        try {
            return inGame(() -> {
                for (String l : lines) game.apply(l);
                return "";
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the start printed (the loaders' and the mod's log lines). */
    public String startOutput() { return startOutput; }

    /** The game's class loader, for looking at the game's and the mod's state by reflection. */
    public ClassLoader classLoader() { return loader; }

    /** A `shot` of the current frame (with any open screen), read back as an image. */
    public BufferedImage screenshot() throws IOException {
        Path f = Files.createTempFile("standin-shot", ".png");
        run("shot " + f);
        BufferedImage img = ImageIO.read(f.toFile());
        Files.delete(f);
        return img;
    }

    private interface Body {
        String call() throws Exception;
    }

    private String inGame(Body body) throws Exception {
        Thread t = Thread.currentThread();
        ClassLoader prevCl = t.getContextClassLoader();
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        t.setContextClassLoader(loader);
        if (capture) {
            System.setOut(new PrintStream(new Tee(out, buf), true));
            System.setErr(new PrintStream(new Tee(err, buf), true));
        }
        try {
            body.call();
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof Exception ex ? ex : e;
        } finally {
            System.out.flush();
            System.err.flush();
            System.setOut(out);
            System.setErr(err);
            t.setContextClassLoader(prevCl);
        }
        return buf.toString();
    }

    private static final class Tee extends OutputStream {
        private final OutputStream a;
        private final OutputStream b;

        Tee(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public synchronized void write(int c) throws IOException {
            a.write(c);
            b.write(c);
        }

        @Override
        public synchronized void write(byte[] data, int off, int len) throws IOException {
            a.write(data, off, len);
            b.write(data, off, len);
        }
    }

    @Override
    public void close() throws Exception {
        inGame(() -> {
            ((AutoCloseable) game).close();
            return "";
        });
        loader.close();
    }
}
