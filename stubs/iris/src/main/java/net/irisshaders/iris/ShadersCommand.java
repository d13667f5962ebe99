// Stand-in for Iris's shader pack toggle, as the typed command `shaders on|off`.
package net.irisshaders.iris;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.StandinCommand;

public final class ShadersCommand implements StandinCommand {
    @Override
    public String name() {
        return "shaders";
    }

    @Override
    public String run(Minecraft minecraft, String[] args) {
        if (args.length != 1 || !(args[0].equals("on") || args[0].equals("off"))) {
            return "shaders on|off";
        }
        Iris.setShaderPackEnabled(args[0].equals("on"));
        return "shader pack " + args[0];
    }
}
