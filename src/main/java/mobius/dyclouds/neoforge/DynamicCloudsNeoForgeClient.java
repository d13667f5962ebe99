/*
 * Client-only NeoForge setup. It installs the platform, runs client initialisation, calls the
 * client tick handler after every client tick, and registers a config screen factory that ignores
 * the game instance and opens the mod's config screen over the previous screen.
 */
package mobius.dyclouds.neoforge;

import mobius.dyclouds.client.DynamicCloudsClient;
import mobius.dyclouds.gui.ConfigScreens;
import mobius.dyclouds.platform.Platform;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = DynamicCloudsNeoForge.NEO_ID, dist = Dist.CLIENT)
public final class DynamicCloudsNeoForgeClient {

    public DynamicCloudsNeoForgeClient(IEventBus modBus, ModContainer container) {
        Platform.install(new NeoForgePlatform());
        DynamicCloudsClient.clientInit();
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) ->
                DynamicCloudsClient.clientTick(Minecraft.getInstance()));
        // Register the config screen factory.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (IConfigScreenFactory) (mc, parent) -> ConfigScreens.create(parent));
    }
}
