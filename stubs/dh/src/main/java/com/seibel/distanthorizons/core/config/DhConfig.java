// Stand-in for Distant Horizons' config as the API hands it out: graphics, generic rendering, DH's own clouds.
package com.seibel.distanthorizons.core.config;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

public final class DhConfig {
    private final Graphics graphics = new Graphics();

    public Graphics graphics() {
        return graphics;
    }

    public static final class Graphics {
        private final GenericRendering genericRendering = new GenericRendering();

        public GenericRendering genericRendering() {
            return genericRendering;
        }
    }

    public static final class GenericRendering {
        private final Value<Boolean> cloudRenderingEnabled = new Value<>("cloudRenderingEnabled", true);

        public IDhApiConfigValue<Boolean> cloudRenderingEnabled() {
            return cloudRenderingEnabled;
        }
    }

    /** A setting that logs each change, as DH's config screen would show it. */
    static final class Value<T> implements IDhApiConfigValue<T> {
        private final String name;
        private volatile T value;

        Value(String name, T value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public T getValue() {
            return value;
        }

        @Override
        public void setValue(T value) {
            if (!value.equals(this.value)) {
                System.out.println("[Distant Horizons] config " + name + " = " + value);
            }
            this.value = value;
        }
    }
}
