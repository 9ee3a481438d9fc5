/*
 * Decides who may use Maximum Dismantle and charges its cost. eligible and free look up the
 * player's selected trait in the trait registry and test it against the USERS and FREE tags. ready
 * adds a check for a binding vow in the off hand, and pay takes one item there unless the trait is
 * free.
 */
package nl.dorranor.toji.abilities.cursed;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.IForgeRegistry;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.origins.PowerTraits;

/**
 * Maximum Dismantle eligibility and its binding vow cost.
 */
public final class MaxDismantle {
    /** Traits that may use Maximum Dismantle. */
    public static final TagKey<PowerTraits.Trait> USERS = TagKey.m_203882_(PowerTraits.KEY,
            new ResourceLocation("tojisurvival", "max_dismantle_users"));
    /** Traits that need no binding vow. */
    public static final TagKey<PowerTraits.Trait> FREE = TagKey.m_203882_(PowerTraits.KEY,
            new ResourceLocation("tojisurvival", "max_dismantle_without_vow"));

    /**
     * Returns false when the player has no registered trait or the registry has no tag manager;
     * free follows the same rule.
     */
    public static boolean eligible(Player player) {
        IForgeRegistry<PowerTraits.Trait> registry = PowerTraits.REGISTRY.get();
        PowerTraits.Trait selected = registry.getValue(PowerTraits.id(player));
        return selected != null && registry.tags() != null && registry.tags().getTag(USERS).contains(selected);
    }

    public static boolean free(Player player) {
        IForgeRegistry<PowerTraits.Trait> registry = PowerTraits.REGISTRY.get();
        PowerTraits.Trait selected = registry.getValue(PowerTraits.id(player));
        return selected != null && registry.tags() != null && registry.tags().getTag(FREE).contains(selected);
    }

    /** Users without the free tag still need the binding vow in the off hand. */
    public static boolean ready(Player player) {
        return eligible(player) && (free(player) || player.m_21206_().m_150930_(TojiContent.BINDING_VOW.get()));
    }

    /**
     * Shrinks the off-hand stack by one without checking what it holds, so callers should confirm
     * ready first.
     */
    public static void pay(Player player) {
        if (!free(player)) player.m_21206_().m_41774_(1);
    }

    private MaxDismantle() {}
}
