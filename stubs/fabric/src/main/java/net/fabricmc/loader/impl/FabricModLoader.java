// Stand-in for Fabric Loader's start: reads each fabric.mod.json, hands its mixin configs to the
// launcher, runs the main and then the client entry points, and fires END_CLIENT_TICK every tick.
package net.fabricmc.loader.impl;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.ModLoader;

public class FabricModLoader implements ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("FabricLoader");

    @Override
    public String name() { return "fabric"; }

    @Override
    public List<String> discover(ClassLoader loader, Path gameDir) throws Exception {
        FabricLoader fabric = new FabricLoader(gameDir);
        List<String> mixins = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (URL u : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject json;
            try (InputStreamReader r = new InputStreamReader(u.openStream(), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(r).getAsJsonObject();
            }
            String id = json.get("id").getAsString();
            Map<String, List<String>> points = new LinkedHashMap<>();
            if (json.has("entrypoints")) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                    List<String> classes = new ArrayList<>();
                    // Object-form entry points give only their value here and their adapter is
                    // ignored, whereas Fabric uses the adapter to choose the language adapter that
                    // builds the entry point.
                    e.getValue().getAsJsonArray().forEach(c -> classes.add(c.isJsonObject()
                            ? c.getAsJsonObject().get("value").getAsString() : c.getAsString()));
                    points.put(e.getKey(), classes);
                }
            }
            // Mixin configs are read only as plain strings here, whereas Fabric also accepts
            // objects with a config and an environment.
            if (json.has("mixins")) json.getAsJsonArray("mixins").forEach(m -> mixins.add(m.getAsString()));
            fabric.addMod(id, points);
            names.add(id + " " + (json.has("version") ? json.get("version").getAsString() : ""));
        }
        LOGGER.info("Loading {} mods: {}", names.size(), names);
        return mixins;
    }

    @Override
    public void initMods(Minecraft minecraft) {
        FabricLoader fabric = FabricLoader.getInstance();
        fabric.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        fabric.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        minecraft.endTickListeners.add(mc -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc));
    }
}
