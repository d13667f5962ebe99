// Stand-in for Distant Horizons' API root: the config and the render proxy, there once DH has started.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.core.config.DhConfig;
import com.seibel.distanthorizons.core.render.DhApiRenderProxy;

public final class DhApi {
    public static final class Delayed {
        public static volatile DhConfig configs = new DhConfig();
        public static volatile DhApiRenderProxy renderProxy = new DhApiRenderProxy();

        private Delayed() {
        }
    }

    private DhApi() {
    }
}
