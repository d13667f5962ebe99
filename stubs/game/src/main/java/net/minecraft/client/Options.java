// Stand-in for Minecraft's Options: the video options the mod reads.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    /** The server's view distance in chunks when it caps the client's (multiplayer), 0 for none. */
    public int serverRenderDistance;

    public OptionInstance<Boolean> bobView() { return bobView; }
    public OptionInstance<Double> screenEffectScale() { return screenEffectScale; }
    public OptionInstance<CloudStatus> cloudStatus() { return cloudStatus; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Integer> fov() { return fov; }

    /** The render distance in chunks, capped by the server's. */
    public int getEffectiveRenderDistance() {
        return serverRenderDistance > 0 ? Math.min(renderDistance.get(), serverRenderDistance) : renderDistance.get();
    }
}
