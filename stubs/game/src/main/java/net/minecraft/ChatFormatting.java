// Stand-in for Minecraft's ChatFormatting: the colours and the bold format that the mod's texts use.
package net.minecraft;

public enum ChatFormatting {
    RED(0xFF5555), BOLD(-1);

    /** RGB colour, or -1 for a format. */
    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public Integer getColor() {
        return color < 0 ? null : color;
    }

    public boolean isFormat() {
        return color < 0;
    }
}
