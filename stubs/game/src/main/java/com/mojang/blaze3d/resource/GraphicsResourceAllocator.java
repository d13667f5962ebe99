// Stand-in for the game's GraphicsResourceAllocator: hands transient resources to frame-graph passes.
package com.mojang.blaze3d.resource;

import java.util.function.Supplier;

public interface GraphicsResourceAllocator {
    /** Makes each resource afresh, as the game's unpooled allocator does. */
    GraphicsResourceAllocator UNPOOLED = new GraphicsResourceAllocator() {};

    default <T> T acquire(Supplier<T> maker) { return maker.get(); }
}
