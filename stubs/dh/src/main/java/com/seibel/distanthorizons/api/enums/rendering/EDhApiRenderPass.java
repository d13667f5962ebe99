// Stand-in for Distant Horizons' render pass enum, named in its before-render event.
package com.seibel.distanthorizons.api.enums.rendering;

public enum EDhApiRenderPass {
    OPAQUE,
    TRANSPARENT,
    OPAQUE_AND_TRANSPARENT
}
