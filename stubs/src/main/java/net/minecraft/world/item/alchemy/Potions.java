// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.item.alchemy;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class Potions {
    /** Plain water: the base the mod adds its own effects to. */
    public static final Potion f_43599_ = new Potion("water");
    /** Healing: one instant dose. */
    public static final Potion f_43581_ = new Potion("healing", new MobEffectInstance(MobEffects.f_19601_, 1, 0));

    private Potions() {
    }

    public static Potion byName(String name) {
        return f_43581_.name().equals(name) ? f_43581_ : f_43599_;
    }
}
