// Stand-in launcher part: an extra typed command that an optional mod's stand-in offers (found through
// META-INF/services in its jar, so it exists only when that mod is named at the start).
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;

public interface StandinCommand {
    String name();

    /** Runs the command with its arguments; gives what to print. */
    String run(Minecraft minecraft, String[] args) throws Exception;
}
