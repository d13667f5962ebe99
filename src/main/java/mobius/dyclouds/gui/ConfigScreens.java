package mobius.dyclouds.gui;

import mobius.dyclouds.compat.ModLoaded;

import net.minecraft.client.gui.screens.Screen;

/**
 * Picks the settings screen that the loaders' mod lists open: the YACL screen when YACL is
 * installed, otherwise the one built from vanilla widgets.
 */
public final class ConfigScreens {

    private ConfigScreens() {}

    /** The settings screen, returning to {@code parent} when closed. */
    public static Screen create(Screen parent) {
        // DynamicCloudsConfigScreen is only touched when YACL is present, so its imports never load
        // without it.
        return ModLoaded.yacl() ? DynamicCloudsConfigScreen.create(parent) : new VanillaConfigScreen(parent);
    }
}
