// Stand-in for Minecraft's MobEffects: the effects the mod asks about.
package net.minecraft.world.effect;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class MobEffects {
    /**
     * A plain MobEffect here; in Minecraft this field is a Holder.
     */
    public static final MobEffect NAUSEA = Registry.register(BuiltInRegistries.MOB_EFFECT,
            Identifier.fromNamespaceAndPath("minecraft", "nausea"), new MobEffect("nausea"));

    private MobEffects() {}
}
