// Stand-in for Minecraft's RandomSource: a source of random numbers (java.util.Random underneath).
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create() {
        java.util.Random r = new java.util.Random();
        return r::nextFloat;
    }

    float nextFloat();
}
