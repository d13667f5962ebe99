/*
 * Reports whether Iris, YACL, Distant Horizons and Voxy are installed by looking up one marker
 * class for each through this class's loader, so callers such as LodDepth can guard code that
 * touches those mods' classes.
 */
package mobius.dyclouds.compat;

/**
 * Presence probes for the optional integrations. Class.forName(name, false, loader) checks presence
 * without initialising the class. Results are cached.
 */
public final class ModLoaded {
    /**
     * A null value means not yet probed; the first call stores true or false, so later calls skip
     * the class lookup.
     */
    private static Boolean iris;
    private static Boolean yacl;
    private static Boolean dh;
    private static Boolean voxy;

    /** Iris present: its API class is reachable. */
    public static boolean iris() {
        if (iris == null) {
            iris = classPresent("net.irisshaders.iris.api.v0.IrisApi");
        }
        return iris;
    }

    public static boolean yacl() {
        if (yacl == null) {
            yacl = classPresent("dev.isxander.yacl3.api.YetAnotherConfigLib");
        }
        return yacl;
    }

    public static boolean distantHorizons() {
        if (dh == null) {
            dh = classPresent("com.seibel.distanthorizons.api.DhApi");
        }
        return dh;
    }

    public static boolean voxy() {
        if (voxy == null) {
            voxy = classPresent("me.cortex.voxy.client.core.IVoxyRenderSystemHolder");
        }
        return voxy;
    }

    private static boolean classPresent(String name) {
        try {
            Class.forName(name, false, ModLoaded.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private ModLoaded() {
    }
}
