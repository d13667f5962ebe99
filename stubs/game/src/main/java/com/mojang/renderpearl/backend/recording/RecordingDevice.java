// Stand-in for a non-OpenGL device of the game: a backend that records what is asked of it.
// Its buffers and textures keep the bytes written to them; each render pass is kept with its
// draws (pipeline, the buffers and textures bound to its shader resources, counts), the last
// KEEP_PASSES of them. As a real device binds by name, a uniform block, storage buffer or sampler
// that the pipeline's shaders (with its defines) do not declare is refused.
package com.mojang.renderpearl.backend.recording;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.CommandEncoder;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.device.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.TextureFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public class RecordingDevice implements GpuDevice {
    private static final int KEEP_PASSES = 512;
    private final DeviceInfo info = new DeviceInfo("Vulkan", "recording stand-in", true);
    private final Deque<Pass> passes = new ArrayDeque<>();
    // Since the last describe(): passes, and per pipeline its draws, instances and vertices
    private final Map<String, long[]> tally = new TreeMap<>();
    private long passCount;
    // Each pipeline's shader sources as the device compiles them
    private final Map<RenderPipeline, String> sources = new HashMap<>();

    public record Draw(RenderPipeline pipeline, Map<String, GpuBufferSlice> uniforms, Map<String, GpuTexture> samplers,
                       GpuBufferSlice vertices, int firstVertex, int vertexCount, int instanceCount) {
    }

    public record Pass(String label, GpuTexture colour, GpuTexture depth, List<Draw> draws) {
    }

    public static final class Buffer extends GpuBuffer {
        final ByteBuffer data;
        private boolean closed;

        Buffer(int usage, long size) {
            super(usage, size);
            data = ByteBuffer.allocate(Math.toIntExact(size));
        }

        @Override
        public boolean isClosed() { return closed; }

        @Override
        public void close() { closed = true; }
    }

    public static final class Texture extends GpuTexture {
        public final TextureFormat format;
        final ByteBuffer data;

        Texture(String label, TextureFormat format, int width, int height) {
            super(label, width, height, 1);
            this.format = format;
            data = ByteBuffer.allocate(width * height * format.pixelSize());
        }

        @Override
        public void close() { }
    }

    /** The bytes of a slice of one of this device's buffers, little-endian. */
    public static ByteBuffer bytes(GpuBufferSlice s) {
        ByteBuffer d = ((Buffer) s.buffer()).data.duplicate();
        d.limit((int) (s.offset() + s.length())).position((int) s.offset());
        return d.slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The texels of one of this device's textures, little-endian. */
    public static ByteBuffer texels(GpuTexture t) {
        return ((Texture) t).data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public DeviceInfo getDeviceInfo() { return info; }

    @Override
    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new Buffer(usage, size);
    }

    @Override
    public GpuTexture createTexture(Supplier<String> label, TextureFormat format, int width, int height) {
        return new Texture(label.get(), format, width, height);
    }

    @Override
    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder() {
            @Override
            public void writeToBuffer(GpuBufferSlice slice, ByteBuffer src) {
                Buffer b = (Buffer) slice.buffer();
                if (b.isClosed() || src.remaining() > slice.length()) throw new IllegalStateException("bad buffer write");
                b.data.put((int) slice.offset(), src, src.position(), src.remaining());
            }

            @Override
            public void writeToTexture(GpuTexture texture, ByteBuffer src) {
                Texture t = (Texture) texture;
                if (src.remaining() != t.data.capacity()) throw new IllegalStateException("bad texture write");
                t.data.put(0, src, src.position(), src.remaining());
            }

            @Override
            public RenderPass createRenderPass(Supplier<String> label, GpuTexture colour, GpuTexture depth) {
                Pass pass = new Pass(label.get(), colour, depth, new ArrayList<>());
                synchronized (passes) {
                    if (passes.size() >= KEEP_PASSES) passes.removeFirst();
                    passes.addLast(pass);
                    passCount++;
                }
                return new Recorder(pass);
            }
        };
    }

    /** The passes recorded since the last take (at most KEEP_PASSES), oldest first. */
    public List<Pass> takePasses() {
        synchronized (passes) {
            List<Pass> out = new ArrayList<>(passes);
            passes.clear();
            return out;
        }
    }

    /**
     * Sums up each pipeline's draws, instances and vertices since the last description; it leaves
     * the recorded passes to takePasses.
     */
    public String describe() {
        synchronized (passes) {
            StringBuilder sb = new StringBuilder(passCount + " render passes");
            tally.forEach((k, n) -> sb.append("; ").append(k).append(": ").append(n[0]).append(" draws, ")
                    .append(n[1]).append(" instances, ").append(n[2]).append(" vertices"));
            passCount = 0;
            tally.clear();
            return sb.toString();
        }
    }

    /** The pipeline's vertex and fragment sources with its defines applied and includes read in. */
    private String source(RenderPipeline p) {
        return sources.computeIfAbsent(p, k -> preprocess(p.vertexShader(), new HashSet<>(p.defines()))
                + preprocess(p.fragmentShader(), new HashSet<>(p.defines())));
    }

    /** Keeps the lines that #ifdef, #ifndef, #else and #endif leave in; follows #define and #include "file". */
    private static String preprocess(Identifier id, Set<String> defines) {
        String src;
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(id)) {
            src = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read shader " + id, e);
        }
        StringBuilder out = new StringBuilder();
        Deque<Boolean> outer = new ArrayDeque<>();
        boolean on = true;
        for (String line : src.split("\n")) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "#ifdef", "#ifndef" -> {
                    outer.push(on);
                    on = on && defines.contains(w[1]) == w[0].equals("#ifdef");
                }
                case "#else" -> on = outer.peek() && !on;
                case "#endif" -> on = outer.pop();
                case "#define" -> { if (on) defines.add(w[1]); }
                case "#include" -> {
                    if (on) {
                        String path = id.getPath();
                        out.append(preprocess(Identifier.fromNamespaceAndPath(id.getNamespace(), path.substring(0,
                                path.lastIndexOf('/') + 1) + line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'))), defines));
                    }
                }
                default -> { if (on) out.append(line).append('\n'); }
            }
        }
        return out.toString();
    }

    private final class Recorder implements RenderPass {
        private final Pass pass;
        private RenderPipeline pipeline;
        private final Map<String, GpuBufferSlice> uniforms = new HashMap<>();
        private final Map<String, GpuTexture> samplers = new HashMap<>();
        private GpuBufferSlice vertices;
        private boolean closed;

        Recorder(Pass pass) { this.pass = pass; }

        @Override
        public void setPipeline(RenderPipeline p) { pipeline = p; }

        @Override
        public void setUniform(String name, GpuBufferSlice slice) {
            declared(name, "\\b(uniform|buffer)\\s+" + name + "\\s*\\{");
            uniforms.put(name, slice);
        }

        @Override
        public void bindSampler(String name, GpuTexture texture) {
            declared(name, "\\buniform\\s+\\w*sampler\\w*\\s+[\\w\\s,]*\\b" + name + "\\b");
            samplers.put(name, texture);
        }

        private void declared(String name, String declaration) {
            if (pipeline != null && !Pattern.compile(declaration).matcher(source(pipeline)).find()) {
                throw new IllegalStateException("pipeline " + pipeline.location() + " declares no " + name);
            }
        }

        @Override
        public void setVertexBuffer(GpuBufferSlice slice) { vertices = slice; }

        @Override
        public void draw(int firstVertex, int vertexCount, int instanceCount) {
            if (closed || pipeline == null) throw new IllegalStateException("draw without a pipeline or after close");
            if (pipeline.vertexStride() > 0 && vertices == null) {
                throw new IllegalStateException("no vertex buffer for pipeline " + pipeline.location());
            }
            pass.draws().add(new Draw(pipeline, Map.copyOf(uniforms), Map.copyOf(samplers),
                    pipeline.vertexStride() > 0 ? vertices : null, firstVertex, vertexCount, instanceCount));
            synchronized (passes) {
                long[] n = tally.computeIfAbsent(pipeline.location().getPath(), k -> new long[3]);
                n[0]++;
                n[1] += instanceCount;
                n[2] += (long) vertexCount * instanceCount;
            }
        }

        @Override
        public void close() { closed = true; }
    }
}
