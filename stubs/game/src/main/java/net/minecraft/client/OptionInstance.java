// Stand-in for Minecraft's OptionInstance: one option's current value.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) {
        this.value = initial;
    }

    public T get() { return value; }
    /**
     * Stores any value with no check or change callback, unlike the game's OptionInstance.
     */
    public void set(T v) { value = v; }
}
