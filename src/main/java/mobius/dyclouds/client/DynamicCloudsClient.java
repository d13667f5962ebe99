/*
 * Static client hooks: clientInit logs the config's enabled flag and initializes LodDepth, while
 * clientTick passes the client to the lightning controller and then the wind controller.
 */
package mobius.dyclouds.client;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.client.weather.LightningController;
import mobius.dyclouds.client.weather.WindController;
import mobius.dyclouds.compat.LodDepth;
import mobius.dyclouds.config.DynamicCloudsConfig;

import net.minecraft.client.Minecraft;

public final class DynamicCloudsClient {
    /**
     * Private constructor keeps this holder of static methods from being instantiated.
     */
    private DynamicCloudsClient() {}

    public static void clientInit() {
        DynamicCloudsConfig config = DynamicCloudsConfig.get();
        DynamicClouds.LOGGER.info("[Dynamic Clouds] client init (enabled={})", config.enabled);
        // Runs whatever the enabled flag says; the flag is only logged here.
        LodDepth.init();
    }

    public static void clientTick(Minecraft client) {
        LightningController.tick(client);
        WindController.tick(client);
    }
}
