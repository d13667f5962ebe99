/*
 * Fabric client entry point: installs the Fabric platform, runs client setup, then hooks the
 * client tick into Fabric's end-of-tick event.
 */
package mobius.dyclouds.fabric;

import mobius.dyclouds.client.DynamicCloudsClient;
import mobius.dyclouds.platform.Platform;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public final class DynamicCloudsFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        Platform.install(new FabricPlatform());
        DynamicCloudsClient.clientInit();
        // Runs once at the end of every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(DynamicCloudsClient::clientTick);
    }
}
