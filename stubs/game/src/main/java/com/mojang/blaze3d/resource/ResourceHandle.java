// Stand-in for the game's ResourceHandle: one version of a frame-graph resource.
package com.mojang.blaze3d.resource;

public final class ResourceHandle<T> {
    private final T resource;
    private final int version;

    public ResourceHandle(T resource, int version) {
        this.resource = resource;
        this.version = version;
    }

    public T get() { return resource; }
    public int version() { return version; }
}
