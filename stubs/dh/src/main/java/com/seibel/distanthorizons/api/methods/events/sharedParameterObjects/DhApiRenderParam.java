// Stand-in for Distant Horizons' render parameters: the pass being rendered and DH's projection.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiRenderPass;
import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;

public final class DhApiRenderParam {
    public final EDhApiRenderPass renderPass;
    public final DhApiMat4f dhProjectionMatrix;

    public DhApiRenderParam(EDhApiRenderPass renderPass, DhApiMat4f dhProjectionMatrix) {
        this.renderPass = renderPass;
        this.dhProjectionMatrix = dhProjectionMatrix;
    }
}
