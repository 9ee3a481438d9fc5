/*
 * Switches a companion between two outfits when she is given this item. give() does nothing on the
 * client, then checks that the NPC's entity type is the wearer's and that the player is her hirer
 * or she has none. Only then does it flip npc.outfit() between 1 and 0, play dust and a sound, and
 * tell the player. own() picks the words for her usual clothes by her class. Each server-side path
 * returns CONSUME, and messages go only to the giving player.
 */
package nl.dorranor.toji.item;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import nl.dorranor.toji.village.ElowenCompanion;
import nl.dorranor.toji.village.IsaCompanion;
import nl.dorranor.toji.village.Lizzy;
import nl.dorranor.toji.village.SorcererHead;

import org.joml.Vector3f;

/**
 * A companion's second outfit. Giving it to the companion it is made for toggles her
 * between the battle kimono and her own clothes.
 */
public final class CompanionOutfitItem extends Item {
    /**
     * Used only in the refusal message shown when the item is given to the wrong NPC.
     */
    private final String companion;
    /**
     * Resolved through get() on every fits() call, which compares entity types by identity.
     */
    private final Supplier<? extends EntityType<?>> wearer;

    public CompanionOutfitItem(final String companion, final Supplier<? extends EntityType<?>> wearer) {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON));
        this.companion = companion;
        this.wearer = wearer;
    }

    public boolean fits(final SorcererHead npc) {
        return npc.m_6095_() == wearer.get();
    }

    /** Only the matching companion changes, and only for her hirer if she has one. */
    public InteractionResult give(final SorcererHead npc, final Player player) {
        // On the client nothing changes and SUCCESS is returned; the steps below need a
        // ServerPlayer and a ServerLevel.
        if (!(player instanceof final ServerPlayer p) || !(npc.m_9236_() instanceof final ServerLevel w)) {
            return InteractionResult.SUCCESS;
        }
        final String name = npc.m_7755_().getString();
        if (!fits(npc)) {
            tell(p, "This kimono is cut for " + companion + ", not for " + name + ".");
            return InteractionResult.CONSUME;
        }
        final UUID hirer = IsaCompanion.hirer(npc);
        // A null hirer lets any player change her outfit; otherwise only the player whose UUID
        // matches.
        if (hirer != null && !hirer.equals(p.m_20148_())) {
            tell(p, name + " only changes clothes for the one she works for.");
            return InteractionResult.CONSUME;
        }
        // Outfit 1 is the kimono: from 1 she goes to 0, and from 0 or any other value she goes to
        // 1.
        final boolean kimono = npc.outfit() != 1;
        npc.outfit(kimono ? 1 : 0);
        // Light dust for the kimono, dark dust for her own clothes.
        final double x = npc.m_20185_(), y = npc.m_20186_(), z = npc.m_20189_();
        // Both bursts centre one block above her feet: 18 of this particle, then 16 dust particles
        // that are nearly white for the kimono and nearly black otherwise.
        w.m_8767_(ParticleTypes.f_123796_, x, y + 1.0, z, 18, 0.35, 0.6, 0.35, 0.02);
        w.m_8767_(new DustParticleOptions(kimono
                        ? new Vector3f(0.96f, 0.95f, 0.93f) : new Vector3f(0.12f, 0.11f, 0.13f), 1.2f),
                x, y + 1.0, z, 16, 0.4, 0.7, 0.4, 0);
        w.m_6263_(null, x, y, z, SoundEvents.f_11678_, SoundSource.NEUTRAL, 1.0f, 1.0f);
        tell(p, kimono
                ? name + " ties back her sleeves in the battle kimono."
                : name + " changes back into " + own(npc) + ".");
        return InteractionResult.CONSUME;
    }

    /**
     * Lizzy and ElowenCompanion get their own wording, Elowen's chosen by cursedVessel(); any
     * other SorcererHead falls back to her uniform.
     */
    private static String own(final SorcererHead npc) {
        if (npc instanceof Lizzy) {
            return "her furs and leathers";
        }
        if (npc instanceof ElowenCompanion) {
            return npc.cursedVessel() ? "her crimson fighting clothes" : "her witch's dress";
        }
        return "her uniform";
    }

    private static void tell(final ServerPlayer p, final String text) {
        p.m_213846_(Component.m_237113_(text).m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public void m_7373_(final ItemStack stack, final Level level,
                                final List<Component> lines, final TooltipFlag flag) {
        // The key is this item's m_5524_ value plus ".tooltip", so the text follows the item that
        // was registered.
        lines.add(Component.m_237115_(this.m_5524_() + ".tooltip")
                .m_130940_(ChatFormatting.GRAY));
    }
}
