/*
 * Declares a tag-enabled Forge registry of empty Trait markers, one per origin in a normal and a
 * cursed form. register(bus) must be called so the deferred entries and the registry itself are
 * created. id picks the player's entry from the origin byte and whether SukunaProgress is active,
 * and hasCe looks that entry up and tests whether it is in the has_cursed_energy tag. Which traits
 * carry cursed energy is set by tag data, not by this code.
 */
package nl.dorranor.toji.origins;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegistryBuilder;

import nl.dorranor.toji.progression.SukunaProgress;

/**
 * Registry of power traits, one entry per origin variant. The has_cursed_energy
 * tag marks the traits that carry cursed energy.
 */
public final class PowerTraits {
    /**
     * Traits hold no state; they differ only by registry name, so tag membership is their only
     * data.
     */
    public static final class Trait {}

    public static final ResourceKey<Registry<Trait>> KEY =
            ResourceKey.m_135788_(new ResourceLocation("tojisurvival", "power"));
    private static final DeferredRegister<Trait> ENTRIES = DeferredRegister.create(KEY, "tojisurvival");
    /**
     * hasTags() is what makes registry.tags() able to answer the tag lookup in hasCe.
     */
    public static final Supplier<IForgeRegistry<Trait>> REGISTRY =
            ENTRIES.makeRegistry(() -> new RegistryBuilder<Trait>().hasTags());
    public static final TagKey<Trait> HAS_CE =
            TagKey.m_203882_(KEY, new ResourceLocation("tojisurvival", "has_cursed_energy"));

    static {
        // These eleven names are exactly the results id() can return, six normal and five cursed.
        for (String id : new String[] {
                "base_human", "human", "toji", "gojo", "girl", "meidenlife",
                "king_of_curses", "cursed_toji", "evil_girl", "heavenly_gojo", "jongenslife"
        }) ENTRIES.register(id, Trait::new);
    }

    public static void register(IEventBus bus) { ENTRIES.register(bus); }

    public static ResourceLocation id(Player player) {
        byte power = OriginState.origin(player);
        boolean cursed = SukunaProgress.active(player);
        // Example: a GOJO player gives tojisurvival:heavenly_gojo while SukunaProgress is active
        // and tojisurvival:gojo otherwise; UNCHOSEN, BASE_HUMAN and any other byte fall to
        // base_human in both branches.
        return new ResourceLocation("tojisurvival", cursed ? switch (power) {
            case OriginState.HUMAN -> "king_of_curses";
            case OriginState.HEAVENLY -> "cursed_toji";
            case OriginState.GOJO -> "heavenly_gojo";
            case OriginState.GIRL -> "evil_girl";
            case OriginState.MEIDENLIFE -> "jongenslife";
            default -> "base_human";
        } : switch (power) {
            case OriginState.HUMAN -> "human";
            case OriginState.HEAVENLY -> "toji";
            case OriginState.GOJO -> "gojo";
            case OriginState.GIRL -> "girl";
            case OriginState.MEIDENLIFE -> "meidenlife";
            default -> "base_human";
        });
    }

    public static boolean hasCe(Player player) {
        IForgeRegistry<Trait> registry = REGISTRY.get();
        Trait trait = registry.getValue(id(player));
        // Returns false instead of failing when the entry is not found or the registry has no tag
        // manager.
        return trait != null && registry.tags() != null
                && registry.tags().getTag(HAS_CE).contains(trait);
    }

    private PowerTraits() {}
}
