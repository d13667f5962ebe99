// Stand-in for Distant Horizons' Blaze render API definition: its depth convention and its meta renderer;
// each frame fires the before-render event with the opaque pass and DH's projection, then renders the LODs.
package com.seibel.distanthorizons.common.render.blaze;

import org.joml.Matrix4f;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiRenderPass;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;
import com.seibel.distanthorizons.core.render.DhApiRenderProxy;
import com.seibel.distanthorizons.core.render.EDhRenderDepth;

import standin.lod.FarTerrain;

public final class BlazeDhRenderApiDefinition {
    private static BlazeDhRenderApiDefinition instance;
    private final BlazeDhMetaRenderer metaRenderer = new BlazeDhMetaRenderer();

    public EDhRenderDepth getRenderDepth() {
        return EDhRenderDepth.FORWARD_Z;
    }

    public BlazeDhMetaRenderer getMetaRenderer() {
        return metaRenderer;
    }

    /** One frame of DH: the before-render event for the opaque pass (unless a handler cancels), then the LODs. */
    public static void renderFrame(Matrix4f cameraProj, Matrix4f view, double camX, double camY, double camZ) {
        if (instance == null) {
            instance = new BlazeDhRenderApiDefinition();
            DhApiRenderProxy.setApiDef(instance);
        }
        Matrix4f lodProj = FarTerrain.lodProjection(cameraProj);
        DhApiCancelableEventParam<DhApiRenderParam> param = new DhApiCancelableEventParam<>(
                new DhApiRenderParam(EDhApiRenderPass.OPAQUE, new DhApiMat4f(lodProj)));
        for (DhApiBeforeRenderEvent e : DhApiEventRegister.handlers(DhApiBeforeRenderEvent.class)) {
            e.beforeRender(param);
        }
        if (!param.isEventCanceled()) {
            instance.metaRenderer.render(lodProj, view, camX, camY, camZ);
        }
    }
}
