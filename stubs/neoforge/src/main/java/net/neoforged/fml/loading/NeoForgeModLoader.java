// Stand-in for NeoForge's start on a client: reads each META-INF/neoforge.mods.toml, hands its mixin
// configs to the launcher, constructs the mods' @Mod classes (common ones first, then the client ones)
// with their IEventBus and ModContainer, fires RegisterEvent once for each registry, and posts
// ClientTickEvent.Post on NeoForge.EVENT_BUS every client tick.
package net.neoforged.fml.loading;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.ModLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.RegisterEvent;

public class NeoForgeModLoader implements ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("NeoForge");
    private static final String MOD_DESC = "Lnet/neoforged/fml/common/Mod;";
    /** @Mod classes found: class name, mod id, client only. */
    private record ModClass(String className, String modId, boolean clientOnly) { }

    private final List<ModClass> modClasses = new ArrayList<>();
    private ClassLoader loader;

    @Override
    public String name() { return "neoforge"; }

    @Override
    public List<String> discover(ClassLoader loader, Path gameDir) throws Exception {
        this.loader = loader;
        FMLPaths.setup(gameDir);
        List<String> mixins = new ArrayList<>();
        for (URL u : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            Map<String, List<Map<String, Object>>> toml;
            try (var in = u.openStream()) {
                toml = ModsToml.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            for (Map<String, Object> m : toml.getOrDefault("mods", List.of())) {
                ModList.get().add((String) m.get("modId"));
                LOGGER.info("Found mod {} {}", m.get("modId"), m.get("version"));
            }
            for (Map<String, Object> m : toml.getOrDefault("mixins", List.of())) mixins.add((String) m.get("config"));
            scan(u, "META-INF/neoforge.mods.toml");
        }
        return mixins;
    }

    /** Finds the @Mod classes in the jar or folder the metadata file lies in. */
    private void scan(URL metadata, String path) throws Exception {
        String s = metadata.toString();
        FileSystem fs = null;
        Path root;
        if (s.startsWith("jar:")) {
            fs = FileSystems.newFileSystem(Path.of(URI.create(s.substring(4, s.indexOf("!/")))));
            root = fs.getPath("/");
        } else {
            root = Path.of(URI.create(s.substring(0, s.length() - path.length())));
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                new ClassReader(Files.readAllBytes(f)).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String name;

                    @Override
                    public void visit(int v, int access, String n, String sig, String sup, String[] itf) {
                        name = n.replace('/', '.');
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                        if (!desc.equals(MOD_DESC)) return null;
                        String[] id = new String[1];
                        List<String> dists = new ArrayList<>();
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object value) {
                                if (key.equals("value")) id[0] = (String) value;
                            }

                            @Override
                            public AnnotationVisitor visitArray(String key) {
                                return new AnnotationVisitor(Opcodes.ASM9) {
                                    @Override
                                    public void visitEnum(String k, String d, String value) {
                                        dists.add(value);
                                    }
                                };
                            }

                            @Override
                            public void visitEnd() {
                                boolean clientOnly = !dists.isEmpty() && !dists.contains(Dist.DEDICATED_SERVER.name());
                                modClasses.add(new ModClass(name, id[0], clientOnly));
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
        } finally {
            if (fs != null) fs.close();
        }
    }

    @Override
    public void initMods(Minecraft minecraft) throws Exception {
        List<ModClass> order = new ArrayList<>(modClasses);
        // The only ordering here is common classes before client ones, across all mods together;
        // NeoForge also orders mods by the dependencies they declare.
        order.sort((a, b) -> Boolean.compare(a.clientOnly(), b.clientOnly()));
        for (ModClass mc : order) {
            ModContainer container = ModList.get().add(mc.modId());
            Class<?> cls = Class.forName(mc.className(), true, loader);
            // The first public constructor is taken even when a class has several, where NeoForge
            // requires a mod class to have exactly one.
            Constructor<?> ctor = cls.getConstructors()[0];
            // A parameter of any type other than these three gets null here, while NeoForge fails
            // the mod's construction on an unsupported constructor argument.
            Object[] args = Arrays.stream(ctor.getParameterTypes()).map(t -> t == IEventBus.class ? container.getEventBus()
                    : t == ModContainer.class ? container : t == Dist.class ? Dist.CLIENT : null).toArray();
            ctor.newInstance(args);
            LOGGER.info("Constructed {} for mod {}{}", cls.getName(), mc.modId(), mc.clientOnly() ? " (client)" : "");
        }
        for (var registry : BuiltInRegistries.REGISTRIES) {
            for (ModContainer c : ModList.get().all()) c.getEventBus().post(new RegisterEvent(registry));
        }
        // Only ClientTickEvent.Post is posted here, once at the end of each tick; NeoForge also
        // posts ClientTickEvent.Pre before the tick.
        minecraft.endTickListeners.add(mc -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()));
    }
}
