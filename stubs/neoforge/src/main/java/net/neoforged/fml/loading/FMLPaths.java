// Stand-in for NeoForge's FMLPaths: the game folder and the folders in it.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config"), MODSDIR("mods");

    private final String relative;
    private Path path;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void setup(Path gameDir) {
        for (FMLPaths p : values()) p.path = gameDir.resolve(p.relative);
    }

    public Path get() { return path; }
}
