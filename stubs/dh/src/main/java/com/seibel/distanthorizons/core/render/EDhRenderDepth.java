// Stand-in for Distant Horizons' depth convention of its renderer.
package com.seibel.distanthorizons.core.render;

public enum EDhRenderDepth {
    FORWARD_Z,
    REVERSE_Z
}
