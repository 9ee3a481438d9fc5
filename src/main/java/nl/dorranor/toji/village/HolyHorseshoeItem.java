/*
 * Defines a single-stack, epic item whose m_5812_ is always true and whose tooltip shows three
 * translated lines. The static tick, given a server player, does nothing unless the player's
 * vehicle is an AbstractHorse and the item is somewhere in the inventory. It then reapplies three
 * short ambient effects to that horse on every call. While the horse's movement value exceeds a
 * small threshold, it also spawns pink and gold dust plus an occasional extra particle.
 */
package nl.dorranor.toji.village;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import nl.dorranor.toji.TojiContent;

import org.joml.Vector3f;

/**
 * Het heilige hoefijzur: carry it in your baksak and the poenie you ride gets short buffs and leaves
 * a pink and gold trail while it moves.
 */
public final class HolyHorseshoeItem extends Item {

    public HolyHorseshoeItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        // The first key is styled with two formats; the other two with one each.
        tooltip.add(Component.m_237115_("item.tojisurvival.holy_horseshoe.quote")
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
        tooltip.add(Component.m_237115_("item.tojisurvival.holy_horseshoe.effect")
                .m_130940_(ChatFormatting.BLUE));
        tooltip.add(Component.m_237115_("item.tojisurvival.holy_horseshoe.fall")
                .m_130940_(ChatFormatting.GRAY));
    }

    /** Is the holy horseshoe somewhere in this stervelingg's baksak? */
    public static boolean carrying(Player player) {
        // Checks the whole inventory against a one-element set, so the item counts in any slot.
        return player.m_150109_().m_18949_(Set.of(TojiContent.HOLY_HORSESHOE.get()));
    }

    private static final DustParticleOptions PINK =
            new DustParticleOptions(new Vector3f(1.0F, 0.5F, 0.78F), 1.2F);
    private static final DustParticleOptions GOLD =
            new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.3F), 1.0F);

    /** Server player tick: carrying + riding = buffs on the mount. */
    static void tick(ServerPlayer player) {
        // The riding test comes first, so the inventory scan runs only for players on a horse.
        if (!(player.m_20202_() instanceof AbstractHorse horse) || !carrying(player)) return;
        // Each effect lasts 40 ticks and is refreshed on every call, so it lapses shortly after
        // the player dismounts or drops the item.
        horse.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40, 1, true, false));
        horse.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 40, 1, true, false));
        horse.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 40, 0, true, false));
        // The 0.002 threshold on m_165925_ keeps a standing horse from leaving a trail.
        if (horse.m_20184_().m_165925_() > 0.002D) {
            // trail only while the horse is moving
            ServerLevel level = player.m_284548_();
            level.m_8767_(PINK, horse.m_20185_(), horse.m_20186_() + 0.4, horse.m_20189_(),
                    6, 0.35, 0.25, 0.35, 0);
            level.m_8767_(GOLD, horse.m_20185_(), horse.m_20186_() + 0.4, horse.m_20189_(),
                    3, 0.3, 0.2, 0.3, 0);
            // Adds one more particle only when the player's random roll against 3 comes out 0.
            if (player.m_217043_().m_188503_(3) == 0) level.m_8767_(
                    ParticleTypes.f_123810_, horse.m_20185_(), horse.m_20186_() + 0.6, horse.m_20189_(),
                    1, 0.3, 0.2, 0.3, 0.01);
        }
    }
}
