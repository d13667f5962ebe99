package mobius.dyclouds.compat;

import com.mojang.renderpearl.backend.opengl.GlTexture;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiRenderPass;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.common.render.blaze.BlazeDhMetaRenderer;
import com.seibel.distanthorizons.common.render.blaze.BlazeDhRenderApiDefinition;
import com.seibel.distanthorizons.core.render.DhApiRenderProxy;
import com.seibel.distanthorizons.core.render.EDhRenderDepth;

import java.lang.reflect.Method;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.config.DynamicCloudsConfig;

import org.joml.Matrix4f;

/**
 * Distant Horizons integration through its api. Each frame we capture DH's LOD depth texture and the
 * matching projection, and DH's own clouds are switched off while ours are enabled.
 *
 * Loaded only when DH is present.
 */
final class DhCompat {
    /**
     * Written by DH's before-render callback and read by poll(); volatile so a new array reference
     * is seen whole. It stays null until an opaque pass has fired.
     */
    private static volatile float[] dhProj;
    /**
     * Guards against registering the before-render listener twice if init() is called again.
     */
    private static boolean registered;
    /**
     * Set only when this class turned DH clouds off, so the user's own choice to disable them is
     * never undone.
     */
    private static boolean weDisabledDhClouds;

    /**
     * Time of the last diagnostic log; with the 5_000_000_000L ns window this limits logging to
     * once per 5 seconds.
     */
    private static long diagNanos;
    private static boolean loggedActive;

    static void init() {
        if (registered) {
            return;
        }
        registered = true;
        // Runs for every DH render pass, but the projection is only taken from opaque passes.
        DhApiEventRegister.on(DhApiBeforeRenderEvent.class, new DhApiBeforeRenderEvent() {
            @Override
            public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> input) {
                DhApiRenderParam p = input.value;
                if (p.renderPass == EDhApiRenderPass.OPAQUE || p.renderPass == EDhApiRenderPass.OPAQUE_AND_TRANSPARENT) {
                    dhProj = p.dhProjectionMatrix.getValuesAsArray();
                }
                // Called every pass so a config toggle takes effect on DH's clouds within a frame.
                syncDhClouds();
            }
        });
        DynamicClouds.LOGGER.info("[Dynamic Clouds] Distant Horizons found - LOD depth occlusion active");
    }

    /**
     * Turns DH's own cloud renderer off whenever ours is on, and back on when ours is turned off, but
     * only if we were the ones who disabled it. Failures are ignored.
     */
    private static void syncDhClouds() {
        try {
            var gen = DhApi.Delayed.configs.graphics().genericRendering();
            IDhApiConfigValue<Boolean> clouds = gen.cloudRenderingEnabled();
            boolean ours = DynamicCloudsConfig.get().enabled;
            // Boolean.TRUE.equals treats a null config value as "not enabled" instead of throwing
            // on unboxing.
            if (ours && Boolean.TRUE.equals(clouds.getValue())) {
                clouds.setValue(false);
                weDisabledDhClouds = true;
            } else if (!ours && weDisabledDhClouds) {
                clouds.setValue(true);
                weDisabledDhClouds = false;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Returns the GL id of DH's depth texture and fills out with the matching projection, or
     * returns 0 and leaves out untouched when nothing is available.
     */
    static int poll(Matrix4f out) {
        // Diagnostics run only when the environment variable exists and at least 5 s have passed
        // since the last diagnostic log.
        boolean diag = System.getenv("DYCLOUDS_DEBUG_COVERAGE") != null
                && System.nanoTime() - diagNanos > 5_000_000_000L;
        // Read the volatile field once so the null check and the later use see the same array.
        float[] m = dhProj;
        if (m == null || DhApi.Delayed.renderProxy == null) {
            if (diag) {
                diagNanos = System.nanoTime();
                DynamicClouds.LOGGER.info("[Dynamic Clouds] DH diag: inactive - {}",
                        m == null ? "no dhProjectionMatrix yet (before-render event never fired with an OPAQUE pass?)"
                                : "renderProxy null");
            }
            return 0;
        }
        DhApiResult<Integer> tex = DhApi.Delayed.renderProxy.getDhDepthTextureId();
        // A failed result, a null payload or an id of 0 or less all fall through to the Blaze
        // path.
        if (tex.success && tex.payload != null && tex.payload > 0) {
            if (!loggedActive) {
                loggedActive = true;
                DynamicClouds.LOGGER.info("[Dynamic Clouds] DH depth active: tex={} proj m22={} m32={} (row-major [10]={} [14]={})",
                        tex.payload, m[10], m[14], m[10], m[14]);
            }
            // The projection is only written when a texture id is returned, so a slot's matrix
            // always matches its texture.
            setProj(out, m);
            return tex.payload;
        }
        // The render proxy gave no depth texture; try reading it from DH's Blaze renderer instead.
        int blazeTex = blazeDepthTextureId();
        if (blazeTex > 0) {
            if (!loggedActive) {
                loggedActive = true;
                DynamicClouds.LOGGER.info("[Dynamic Clouds] DH depth active (Blaze renderer): tex={} m[10]={} m[14]={}",
                        blazeTex, m[10], m[14]);
            }
            setProj(out, m);
            return blazeTex;
        }
        if (diag) {
            diagNanos = System.nanoTime();
            DynamicClouds.LOGGER.info("[Dynamic Clouds] DH diag: depth texture unavailable - {}", tex.message);
        }
        return 0;
    }

    /** Loads the DH projection array into out, transposed. */
    private static void setProj(Matrix4f out, float[] m) {
        // Matrix4f.set takes its arguments column by column; passing m[0], m[4], m[8], m[12] as
        // the first column transposes the array. For example m[14] lands in m23 and m[11] in m32.
        out.set(
            m[0], m[4], m[8],  m[12],
            m[1], m[5], m[9],  m[13],
            m[2], m[6], m[10], m[14],
            m[3], m[7], m[11], m[15]
        );
    }

    /**
     * Cached after the first successful lookup; reflection errors leave it null so the lookup is
     * retried next frame.
     */
    private static Method tryGetApiDefMethod;
    private static long blazeFailNanos;

    /**
     * Reads the GL id of DH's depth texture from its Blaze renderer, reaching the render api
     * definition through the private static DhApiRenderProxy.tryGetApiDef() by reflection.
     * Returns 0 when anything along the way is missing.
     */
    private static int blazeDepthTextureId() {
        try {
            if (tryGetApiDefMethod == null) {
                tryGetApiDefMethod = DhApiRenderProxy.class.getDeclaredMethod("tryGetApiDef");
                tryGetApiDefMethod.setAccessible(true);
            }
            Object def = tryGetApiDefMethod.invoke(null);
            // A non-Blaze or null definition means this path does not apply, and 0 is returned.
            if (!(def instanceof BlazeDhRenderApiDefinition blaze)) {
                blazeFail("renderApiDef is " + (def == null ? "null" : def.getClass().getName()));
                return 0;
            }
            // Mirror DH's own depth convention: 2 for reverse-Z, 1 for forward-Z (see LodDepth.mode).
            LodDepth.setForcedMode(LodDepth.SLOT_DH,
                    blaze.getRenderDepth() == EDhRenderDepth.REVERSE_Z ? 2 : 1);
            Object metaObj = blaze.getMetaRenderer();
            if (!(metaObj instanceof BlazeDhMetaRenderer meta)) {
                blazeFail("metaRenderer is " + (metaObj == null ? "null" : metaObj.getClass().getName()));
                return 0;
            }
            if (meta.dhDepthTextureWrapper == null) {
                blazeFail("dhDepthTextureWrapper is null");
                return 0;
            }
            // The wrapper's public "texture" field is read reflectively by name; a missing field
            // raises a ReflectiveOperationException that is caught below.
            Object tex = meta.dhDepthTextureWrapper.getClass().getField("texture").get(meta.dhDepthTextureWrapper);
            if (tex == null) {
                blazeFail("wrapper.texture is null");
                return 0;
            }
            int id = glIdOf(tex);
            // The id is still returned on failure; callers treat 0 or below as no texture.
            if (id <= 0) {
                blazeFail("GpuTexture unwrap gave no GL id (" + tex.getClass().getName() + ")");
            }
            return id;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            blazeFail("exception " + e);
            return 0;
        }
    }

    /**
     * Logs a Blaze fallback failure only with the debug environment variable set, at most once per
     * 5 s, with its own timer separate from poll's.
     */
    private static void blazeFail(String reason) {
        if (System.getenv("DYCLOUDS_DEBUG_COVERAGE") == null) {
            return;
        }
        if (System.nanoTime() - blazeFailNanos < 5_000_000_000L) {
            return;
        }
        blazeFailNanos = System.nanoTime();
        DynamicClouds.LOGGER.info("[Dynamic Clouds] DH Blaze fallback: {}", reason);
    }

    /**
     * Unwraps a texture to its GL id, following at most four getRealTexture() wrappers until a
     * GlTexture is reached. Returns 0 if none is found.
     */
    private static int glIdOf(Object texture) {
        // The limit of four stops a wrapper chain that loops back on itself from spinning forever.
        for (int i = 0; i < 4 && texture != null && !(texture instanceof GlTexture); i++) {
            try {
                texture = texture.getClass().getMethod("getRealTexture").invoke(texture);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Any lookup or invoke failure ends the unwrapping with no texture.
                return 0;
            }
        }
        return texture instanceof GlTexture gl ? gl.glId() : 0;
    }

    private DhCompat() {
    }
}
