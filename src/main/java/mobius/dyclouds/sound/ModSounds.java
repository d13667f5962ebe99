package mobius.dyclouds.sound;

import java.util.function.Function;

import mobius.dyclouds.DynamicClouds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** The mod's sounds; each name has an entry in assets/dynamicclouds/sounds.json. */
public final class ModSounds {
    /**
     * Names match the entries in sounds.json; renaming one here without renaming it there leaves
     * the event without sounds.
     */
    public static final String WIND_NAME = "wind";
    public static final String THUNDER_NAME = "thunder";

    /** Set once the loader has registered them; null before. */
    public static SoundEvent WIND;
    public static SoundEvent THUNDER;

    private ModSounds() {}

    /** Hands each name to the loader's registration and keeps the event it returns. */
    public static void register(Function<String, SoundEvent> registrar) {
        // WIND and THUNDER stay null if the registrar throws; a throw on THUNDER leaves only WIND
        // set.
        WIND = registrar.apply(WIND_NAME);
        THUNDER = registrar.apply(THUNDER_NAME);
    }

    /**
     * Places the name in the mod's namespace; the tests see "wind" as dynamicclouds:wind.
     */
    public static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath(DynamicClouds.MOD_ID, name);
    }

    public static SoundEvent create(String name) {
        // The event's audible range follows the volume it is played at rather than a fixed
        // distance.
        return SoundEvent.createVariableRangeEvent(id(name));
    }
}
