// Stand-in for NeoForge's mods list: its Config button opens the screen from the mod's registered
// IConfigScreenFactory.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.ModsList;
import net.neoforged.fml.ModList;

public class ModsListHook implements ModsList {
    @Override
    public Screen configScreen(Minecraft minecraft, String modId, Screen parent) {
        return ModList.get().getModContainerById(modId).flatMap(c -> c.getCustomExtension(IConfigScreenFactory.class))
                .map(f -> f.createScreen(minecraft, parent)).orElse(null);
    }
}
