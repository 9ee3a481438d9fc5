/*
 * Gives players of the Girl origin their passive traits through Forge events. Each server
 * end-of-tick refreshes a transient attack damage modifier, heals a little every 50 ticks and
 * drives GirlTeleport and GirlCharm. Attack events are cancelled for fall damage, teleport
 * immunity and attacks from mobs GirlCharm reports as charmed, while hurt events scale the
 * remaining damage down. On death the inventory and experience carry over to the respawned player
 * unless the stated exceptions apply. Logout, dimension change and respawn clear GirlTeleport's
 * state. Being upgraded as well doubles the strength bonus and raises healing and damage
 * reduction.
 */
package nl.dorranor.toji.abilities.girl;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.abilities.grapple.BossGrappleAbility;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.progression.UpgradeBosses;
import nl.dorranor.toji.village.SorcererHead;

/** The Girl origin: bonus attack damage, healing, damage reduction and no fall damage. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class GirlAbility {
    /**
     * Fixed id for the strength modifier so update can find, compare and replace the same modifier
     * each tick.
     */
    private static final UUID STRENGTH = UUID.fromString("a4ddc30a-2bbc-4c10-8c2c-4b8b8a675c3c");

    public static boolean boss(Entity entity) {
        // Checks the entity returned by CombatTargets.root, so parts of a larger entity count as
        // that entity; a SorcererHead counts only while possessed.
        Entity root = CombatTargets.root(entity);
        return root.getType().is(UpgradeBosses.TAG) || root instanceof EnderDragon
                || root instanceof WitherBoss || root.getType().is(BossGrappleAbility.BOSSES)
                || root instanceof Warden
                || root instanceof SorcererHead head && head.possessed();
    }

    public static boolean active(Player player) {
        return OriginState.origin(player) == OriginState.GIRL;
    }

    public static boolean evolved(Player player) {
        return active(player) && OriginState.upgraded(player);
    }

    public static void update(Player player) {
        AttributeInstance strength = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (strength == null) {
            return;
        }
        // 3 for the origin, 6 once upgraded, 0 otherwise.
        double wanted = active(player) ? (evolved(player) ? 6 : 3) : 0;
        var old = strength.getModifier(STRENGTH);
        // Leaves an already-correct modifier alone, so the usual tick does no work.
        if (old != null && old.getAmount() == wanted) {
            return;
        }
        strength.removeModifier(STRENGTH);
        // With wanted at zero, as after losing the origin, the old bonus is removed and none is
        // added.
        if (wanted != 0) {
            strength.addTransientModifier(new AttributeModifier(
                    STRENGTH, "Girl power", wanted, AttributeModifier.Operation.ADDITION));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Called before the active check so a player who lost the origin still has the bonus
        // removed.
        update(player);
        if (!active(player) || !player.isAlive() || player.isSpectator()) {
            return;
        }
        // Heals 1 health every 50 ticks, or 2 once upgraded, only while below maximum.
        if (player.tickCount % 50 == 0 && player.getHealth() < player.getMaxHealth()) {
            player.heal(evolved(player) ? 2.0F : 1.0F);
        }
        GirlTeleport.tick(player);
        GirlCharm.tick(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void immune(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !active(player)) {
            return;
        }
        // Fall damage, teleport immunity and attacks whose source entity is a mob charmed by this
        // player are all cancelled outright.
        if (event.getSource().is(DamageTypeTags.IS_FALL)
                || GirlTeleport.immune(player) || event.getSource().getEntity() instanceof Mob mob
                        && GirlCharm.charmed(mob, player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Cancels damage during teleport immunity; otherwise reduces it unless the source bypasses
     * resistance.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !active(player)) {
            return;
        }
        if (GirlTeleport.immune(player)) {
            event.setCanceled(true);
            return;
        }
        if (!event.getSource().is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            // Upgraded players take 60% and others 80%, so a 10-damage hit becomes 6 or 8.
            event.setAmount(event.getAmount() * (evolved(player) ? 0.6F : 0.8F));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fall(LivingFallEvent event) {
        if (event.getEntity() instanceof Player player && active(player)) {
            event.setCanceled(true);
            // Zeroing the multiplier as well leaves no fall damage even if a later handler lifts
            // the cancel.
            event.setDamageMultiplier(0);
        }
    }

    /**
     * On death the Girl keeps her inventory and experience, unless she was captured, the
     * keep-inventory rule already applies, or she was a spectator.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void clone(PlayerEvent.Clone event) {
        // Only deaths qualify, and the origin is checked on the player that died.
        if (!event.isWasDeath() || !active(event.getOriginal())) {
            return;
        }
        Player old = event.getOriginal();
        Player fresh = event.getEntity();
        if (!GirlKeepInventory.captured(old)
                && !old.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)
                && !old.isSpectator()) {
            fresh.getInventory().replaceWith(old.getInventory());
            fresh.totalExperience = old.totalExperience;
            fresh.experienceLevel = old.experienceLevel;
            fresh.experienceProgress = old.experienceProgress;
        }
        // Teleport state is cleared on every Girl respawn, kept inventory or not.
        GirlTeleport.clear(old);
        // Applies the strength modifier to the respawned player at once instead of on its next
        // tick.
        update(fresh);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        GirlTeleport.clear(event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        GirlTeleport.clear(event.getEntity());
    }
}
