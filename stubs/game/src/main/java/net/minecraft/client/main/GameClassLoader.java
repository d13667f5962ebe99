// Stand-in launcher part: the game's class loader. It defines the game's, the loader's, Mixin's and the
// mods' classes from its own URL list (child first), through Mixin's transformer once Mixin offers it;
// only the JDK and the plain libraries come from the parent. So a mod not named at the start stays
// invisible even when the parent class path holds it.
package net.minecraft.client.main;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.function.BiFunction;
import java.util.function.Consumer;

final class GameClassLoader extends URLClassLoader implements Consumer<Object> {
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.lwjgl.",
        "org.joml.", "com.google.", "org.slf4j.", "org.objectweb.", "org.w3c.", "org.xml."};
    /** Defined here but never transformed: Mixin itself and the launcher's own classes. */
    private static final String[] NOT_TRANSFORMED = {"org.spongepowered.", "net.minecraft.client.main."};
    private volatile BiFunction<String, byte[], byte[]> transformer;

    static {
        ClassLoader.registerAsParallelCapable();
    }

    GameClassLoader(URL[] urls, ClassLoader parent) {
        super("stand-in game", urls, parent);
    }

    /** Mixin's service hands its transformer over here. */
    @Override
    @SuppressWarnings("unchecked")
    public void accept(Object fn) {
        transformer = (BiFunction<String, byte[], byte[]>) fn;
    }

    private static boolean startsWithAny(String name, String[] prefixes) {
        for (String p : prefixes) if (name.startsWith(p)) return true;
        return false;
    }

    private static boolean parentPath(String resource) {
        return startsWithAny(resource.replace('/', '.'), PARENT_FIRST);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (startsWithAny(name, PARENT_FIRST)) return getParent().loadClass(name);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = findClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) throw new ClassNotFoundException(name);
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        BiFunction<String, byte[], byte[]> t = transformer;
        if (t != null && !startsWithAny(name, NOT_TRANSFORMED)) bytes = t.apply(name, bytes);
        int dot = name.lastIndexOf('.');
        if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
            try {
                definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
            } catch (IllegalArgumentException ignored) {
                // defined meanwhile by another thread
            }
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    @Override
    public URL getResource(String name) {
        URL u = findResource(name);
        return u == null && parentPath(name) ? getParent().getResource(name) : u;
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return parentPath(name) ? getParent().getResources(name) : findResources(name);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        URL u = getResource(name);
        try {
            return u == null ? null : u.openStream();
        } catch (IOException e) {
            return null;
        }
    }
}
