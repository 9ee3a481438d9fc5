/*
 * Drives a single-stack stick item for the Girl ability. When GirlAbility.evolved is false, using
 * it fires a purple projectile at power 1 at once, with sound, effect and recoil pose, and no hold
 * begins. When it is true, using it starts a hold: each server use tick refreshes a pink
 * ChargeOrb, and release removes the orb and fires with a power that scales with the hold time.
 * Every step first checks KitInventory.usable and gives up when the check fails.
 */
package nl.dorranor.toji.kit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.abilities.girl.GirlAbility;
import nl.dorranor.toji.abilities.gojo.PurpleProjectile;
import nl.dorranor.toji.animation.AbilityAnimations;
import nl.dorranor.toji.animation.AbilityPose;
import nl.dorranor.toji.effects.TechniqueEffects;

/** The Girl's purple technique: the base form fires at once; the evolved form is held
 *  to charge and fires on release, stronger the longer it was held. */
public final class GirlyStickItem extends Item {
    public GirlyStickItem() {
        super(new Properties().m_41487_(1).m_41486_());
    }

    @Override
    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        return true;
    }

    @Override
    public boolean m_142095_() {
        return true;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000; // hold for as long as you like
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW; // draw pose, like an arrow being pulled
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(
            Level level, Player player,
            InteractionHand hand
    ) {
        ItemStack stack = player.m_21120_(hand);
        // A stack that fails KitInventory.usable is refused here, before either form can fire.
        if (!KitInventory.usable(player, stack)) return InteractionResultHolder.m_19100_(stack);

        if (!GirlAbility.evolved(player)) {
            // Base form: a quick, fixed-power shot. No charge, no hold.
            if (player instanceof ServerPlayer sp) {
                PurpleProjectile.createGirl(sp, sp.m_20154_(), 1F);
                AbilitySounds.play(sp, AbilitySounds.GOJO_PURPLE, 0.7F, 1.2F);
                TechniqueEffects.purpleFire(sp, false);
                AbilityAnimations.play(sp, AbilityPose.STICK_RECOIL);
            }
            return InteractionResultHolder.m_19096_(stack);
        }

        // Starting the hold is what later triggers the use-tick and release overrides below; the
        // base form skips it and so never charges.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5929_(Level level, LivingEntity entity,
                          ItemStack stack, int remaining) {
        if (entity instanceof ServerPlayer player) {
            if (!KitInventory.usable(player, stack)) {
                // The stick left the inventory while held: let go.
                player.m_5810_();
                return;
            }
            if (GirlAbility.evolved(player)) {
                // remaining counts down from 72000, so the elapsed ticks divided by 60 give the
                // charge: 30 ticks held gives 0.5, and 60 or more caps at 1.
                float charge = Math.min(1F, (m_8105_(stack) - remaining) / 60F); // 3s to full
                ChargeOrb.maintain(player, 2, charge, true);
            } else {
                // Reached when the hold continues but the form is no longer evolved; the orb shows
                // zero charge.
                ChargeOrb.maintain(player, 2, 0F, true);
            }
        }
    }

    @Override
    public void m_5551_(ItemStack stack, Level level,
                             LivingEntity entity, int remaining) {
        if (!(entity instanceof ServerPlayer player)) return;
        // The orb is removed first, so it disappears even when the release is rejected below.
        ChargeOrb.remove(player, true);
        if (!KitInventory.usable(player, stack)) return; // removed mid-charge: it does nothing
        int held = m_8105_(stack) - remaining;
        // A release with zero ticks held fires nothing.
        if (held < 1) return;
        float charge = GirlAbility.evolved(player) ? Math.min(1F, held / 60F) : 0F;
        // Power is 1 plus twice the charge: 30 evolved ticks give 2, full charge gives 3, and the
        // non-evolved path stays at 1.
        PurpleProjectile.createGirl(player, player.m_20154_(), 1F + charge * 2F);
        AbilitySounds.play(player, AbilitySounds.GOJO_PURPLE, 0.7F, 1.2F);
        // The stronger effect variant is used only at full charge, that is, after at least 60
        // ticks.
        TechniqueEffects.purpleFire(player, charge >= 1F);
        AbilityAnimations.play(player, AbilityPose.STICK_RECOIL);
    }

}
