// Stand-in for Mod Menu's mods list: its settings button opens the screen from the mod's "modmenu"
// entry point's getModConfigScreenFactory().
package com.terraformersmc.modmenu;

import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.ModsList;

public class ModMenu implements ModsList {
    @Override
    public Screen configScreen(Minecraft minecraft, String modId, Screen parent) {
        for (ModMenuApi api : FabricLoader.getInstance().entrypointsOf(modId, "modmenu", ModMenuApi.class)) {
            Screen s = api.getModConfigScreenFactory().create(parent);
            if (s != null) return s;
        }
        return null;
    }
}
