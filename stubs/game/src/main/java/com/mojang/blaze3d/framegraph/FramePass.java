// Stand-in for the game's FramePass: a named pass of the frame graph with what it touches and runs.
package com.mojang.blaze3d.framegraph;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.resource.ResourceHandle;

public class FramePass {
    final String name;
    final List<ResourceHandle<?>> reads = new ArrayList<>();
    final List<ResourceHandle<?>> writes = new ArrayList<>();
    Runnable task;

    FramePass(String name) {
        this.name = name;
    }

    /** Declares a read and a write of the resource; the returned handle is its new version. */
    public <T> ResourceHandle<T> readsAndWrites(ResourceHandle<T> handle) {
        reads.add(handle);
        ResourceHandle<T> next = new ResourceHandle<>(handle.get(), handle.version() + 1);
        writes.add(next);
        return next;
    }

    public void reads(ResourceHandle<?> handle) {
        reads.add(handle);
    }

    public void executes(Runnable task) {
        this.task = task;
    }

    public String name() { return name; }
}
