// Stand-in for the game's FrameGraphBuilder: collects passes, then runs them in the order added.
package com.mojang.blaze3d.framegraph;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.resource.ResourceHandle;

public class FrameGraphBuilder {
    private final List<FramePass> passes = new ArrayList<>();

    public FramePass addPass(String name) {
        FramePass pass = new FramePass(name);
        passes.add(pass);
        return pass;
    }

    public <T> ResourceHandle<T> importExternal(String name, T resource) {
        return new ResourceHandle<>(resource, 0);
    }

    public List<String> passNames() {
        return passes.stream().map(FramePass::name).toList();
    }

    /** Runs each pass that has a task, in the order they were added. */
    public void execute(GraphicsResourceAllocator allocator) {
        // Runs all passes; the game culls passes nothing needs.
        for (FramePass pass : passes) {
            if (pass.task != null) pass.task.run();
        }
    }
}
