// Stand-in launcher part: the command-line start (stubs/start.sh). Starts the game, then reads typed
// commands from standard input, one a line, until `quit` or the end of input.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class Main {
    private Main() {}

    /**
     * Minecraft's own Main starts the game window; this one reads commands from standard input.
     */
    public static void main(String[] args) throws Exception {
        GameHarness game = GameHarness.startUncaptured(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("ready; commands: frames N, shot FILE, config, close, click X Y, drag X1 Y1 X2 Y2, "
                + "scroll X Y AMOUNT, key NAME, weather clear|rain|thunder, time TICKS, tp X Y Z, look YAW PITCH, "
                + "glide on|off, shaders on|off, status, quit");
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            if (line.trim().equals("quit")) break;
            game.run(line);
        }
        game.close();
        System.out.println("bye");
    }
}
