// Stand-in for Voxy's holder of the current render system (none until a level renders).
package me.cortex.voxy.client.core;

public interface IVoxyRenderSystemHolder {
    static VoxyRenderSystem getNullable() {
        return VoxyRenderSystem.current;
    }
}
