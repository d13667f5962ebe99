// Stand-in launcher part: the loader's mods list, which opens a mod's settings screen (found through
// META-INF/services: Mod Menu on Fabric, NeoForge's own list on NeoForge).
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public interface ModsList {
    /** The settings screen of the mod with the given id, or null when it offers none. */
    Screen configScreen(Minecraft minecraft, String modId, Screen parent);
}
