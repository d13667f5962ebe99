// Stand-in for Distant Horizons' render proxy: hands out the GL id of DH's LOD depth texture. Started with
// --dh-no-proxy-texture it answers without one, so that callers must find it in the Blaze renderer.
package com.seibel.distanthorizons.core.render;

import com.mojang.renderpearl.backend.opengl.GlTexture;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.common.render.blaze.BlazeDhRenderApiDefinition;

public final class DhApiRenderProxy {
    private static volatile BlazeDhRenderApiDefinition apiDef;

    public static void setApiDef(BlazeDhRenderApiDefinition def) {
        apiDef = def;
    }

    private static BlazeDhRenderApiDefinition tryGetApiDef() {
        return apiDef;
    }

    public DhApiResult<Integer> getDhDepthTextureId() {
        if (Boolean.getBoolean("standin.dh.noProxyTexture")) {
            return DhApiResult.createFail("this renderer exposes no depth texture through the proxy");
        }
        BlazeDhRenderApiDefinition def = tryGetApiDef();
        GlTexture tex = def == null ? null : def.getMetaRenderer().dhDepthTextureWrapper.texture;
        return tex == null ? DhApiResult.createFail("no LOD depth texture yet") : DhApiResult.createSuccess(tex.glId());
    }
}
