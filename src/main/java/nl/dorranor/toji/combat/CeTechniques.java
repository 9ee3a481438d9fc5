/*
 * Builds a tagged registry of empty Technique markers, one per named id, and decides whether an
 * entity may use a technique. An entity without the CE_DISRUPTION effect may use anything. A
 * disrupted entity may use only ids that resolve to an entry outside the disruptable tag. register
 * must be given an event bus before REGISTRY.get() or any tag lookup is used.
 */
package nl.dorranor.toji.combat;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegistryBuilder;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.gojo.GojoTechnique;

public final class CeTechniques {
    public static final class Technique {}

    public static final ResourceKey<Registry<Technique>> KEY = ResourceKey.m_135788_(new ResourceLocation("tojisurvival", "ce_technique"));
    private static final DeferredRegister<Technique> ENTRIES = DeferredRegister.create(KEY, "tojisurvival");
    /**
     * hasTags lets entries be grouped by tags such as DISRUPTABLE below. The registry itself is
     * created only once ENTRIES is registered on a bus.
     */
    public static final Supplier<IForgeRegistry<Technique>> REGISTRY = ENTRIES.makeRegistry(() -> new RegistryBuilder<Technique>().hasTags());
    public static final TagKey<Technique> DISRUPTABLE = TagKey.m_203882_(KEY, new ResourceLocation("tojisurvival", "disruptable"));

    static {
        // Ids take forms such as tojisurvival:gojo_blue. The GojoTechnique overload builds the
        // same form from technique.key, so a key with no entry here fails the null check whenever
        // the entity is disrupted.
        for (String key : new String[]{"blue", "red", "purple", "max_purple", "reverse", "void", "infinity"}) {
            ENTRIES.register("gojo_" + key, Technique::new);
        }
        for (String key : new String[]{"dismantle", "cleave", "fuga", "spiderweb", "intimidation", "guard"}) {
            ENTRIES.register("sukuna_" + key, Technique::new);
        }
        ENTRIES.register("king_flight", Technique::new);
        ENTRIES.register("king_reverse", Technique::new);
    }

    private CeTechniques() {}

    public static void register(IEventBus bus) {
        ENTRIES.register(bus);
    }

    public static boolean disrupted(LivingEntity entity) {
        return entity.m_21023_(TojiContent.CE_DISRUPTION.get());
    }

    /** While disrupted, only registered techniques outside the disruptable tag are permitted. */
    public static boolean permitted(LivingEntity entity, ResourceLocation key) {
        if (!disrupted(entity)) return true;
        Technique technique = REGISTRY.get().getValue(key);
        return technique != null && !REGISTRY.get().tags().getTag(DISRUPTABLE).contains(technique);
    }

    public static boolean permitted(LivingEntity entity, GojoTechnique technique) {
        return permitted(entity, new ResourceLocation("tojisurvival", "gojo_" + technique.key));
    }

    public static boolean allow(ServerPlayer player, GojoTechnique technique) {
        if (permitted(player, technique)) return true;

        // A denied technique always returns false, but the message is sent only when f_19797_ is a
        // multiple of 10.
        if (player.f_19797_ % 10 == 0) {
            player.m_5661_(Component.m_237115_("gojo.tojisurvival.disrupted"), true);
        }
        return false;
    }

}
