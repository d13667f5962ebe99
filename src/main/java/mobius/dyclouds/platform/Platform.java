package mobius.dyclouds.platform;

import java.nio.file.Path;

/** What the shared code asks of the loader it runs on; each loader installs its own. */
public abstract class Platform {
    private static Platform current;

    /** A later install replaces the earlier one. */
    public static void install(Platform platform) {
        current = platform;
    }

    public static Platform get() {
        // This returns null until a loader has called install.
        return current;
    }

    public abstract Path configDir();
}
