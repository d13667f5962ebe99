package mobius.dyclouds.compat;

import mobius.dyclouds.DynamicClouds;

/**
 * Shader pack hooks. Without Iris this plain instance answers that no shaders are on and binds
 * nothing; with Iris, {@link IrisCompatImpl} asks Iris and draws into the pack's clouds framebuffer.
 */
public class IrisCompat {
    /** Made on first use; the Iris implementation only when Iris is loaded and constructs. */
    private static IrisCompat instance;

    public static IrisCompat instance() {
        if (instance == null) {
            IrisCompat made = null;
            if (ModLoaded.iris()) {
                try {
                    // A RuntimeException or LinkageError from Iris falls back to the plain
                    // instance instead of failing.
                    made = new IrisCompatImpl();
                } catch (RuntimeException | LinkageError e) {
                    DynamicClouds.LOGGER.warn("[Dynamic Clouds] Iris found but not usable, shader pack support off", e);
                }
            }
            // The fallback is cached as well, so the construction is tried and its warning logged
            // only once.
            instance = made != null ? made : new IrisCompat();
        }
        return instance;
    }

    public boolean isShadersEnabled() {
        return false;
    }

    public boolean isRenderingShadowPass() {
        return false;
    }

    /** Makes the pack's clouds framebuffer the draw target; nothing without a pack. */
    public void bindFramebuffer() {
    }

    /** Undoes what bindFramebuffer() changed. */
    public void unbindFramebuffer() {
    }
}
