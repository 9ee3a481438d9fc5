/*
 * Runs a player's own melee attack against a target while a thread-local context marks which hit
 * is special for the event handlers below. nativeAttack sets the context and calls the player's
 * attack; the handlers, raised on the same thread, scale hurt damage by the multiplier at highest
 * priority, optionally force a critical hit, and record at lowest priority whether positive damage
 * landed, which becomes the return value. Targets are compared by their root entity so multipart
 * parts count as the target. Nested calls save and restore the outer context, and attackHand can
 * swap hands for the duration so the offhand item strikes.
 */
package nl.dorranor.toji.abilities.dashattack;

import com.google.common.collect.Multimap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import nl.dorranor.toji.abilities.melee.MeleeAbility;

@Mod.EventBusSubscriber(modid = "tojisurvival")
/** Executes a vanilla player attack with a damage multiplier and optional forced crit. */
public final class CombatAttack {
    /**
     * Per-attack record: root is the target resolved to its parent so hits on parts match, hit is
     * set by the damage handler, and crit asks the crit handler to force a critical.
     */
    private static final class Context {
        final ServerPlayer player;
        final Entity root;
        final double multiplier;
        final boolean grapple;
        boolean hit;
        boolean crit;

        Context(ServerPlayer player, Entity target, double multiplier, boolean grapple) {
            this.player = player;
            this.root = CombatTargets.root(target);
            this.multiplier = multiplier;
            this.grapple = grapple;
        }
    }

    /**
     * Thread-local, so only events raised on the thread running the attack see the context; it is
     * empty outside an attack.
     */
    private static final ThreadLocal<Context> ATTACK = new ThreadLocal<>();

    /**
     * True only while this player's attack is running on the current thread.
     */
    public static boolean special(Player player) {
        return ATTACK.get() != null && ATTACK.get().player == player;
    }

    /** True while a grapple attack by this player is in progress. */
    public static boolean rapid(Player player) {
        return special(player) && ATTACK.get().grapple;
    }

    /** True for the grapple attacker's own direct hits on the current target. */
    public static boolean bypassesArmor(LivingEntity target, DamageSource source) {
        Context context = ATTACK.get();
        return context != null
                && context.grapple
                && source.m_7639_() == context.player
                && source.m_7640_() == context.player
                && CombatTargets.root(target) == context.root;
    }

    /**
     * Both overloads refresh weapon attributes first; this four-argument form never forces a crit.
     */
    public static boolean attack(ServerPlayer player, Entity target, double multiplier, boolean grapple) {
        WeaponAttributes.refresh(player);
        return nativeAttack(player, target, multiplier, grapple);
    }

    public static boolean attack(ServerPlayer player, Entity target, double multiplier, boolean grapple, boolean crit) {
        WeaponAttributes.refresh(player);
        return nativeAttack(player, target, multiplier, grapple, crit);
    }

    private static boolean nativeAttack(ServerPlayer player, Entity target, double multiplier, boolean grapple) {
        return nativeAttack(player, target, multiplier, grapple, false);
    }

    /**
     * Returns true only if a damage event for this context saw positive damage with the player as
     * both source and direct entity.
     */
    private static boolean nativeAttack(ServerPlayer player, Entity target, double multiplier, boolean grapple, boolean crit) {
        MeleeAbility.update(player);
        Context context = new Context(player, target, multiplier, grapple);
        Context previous = ATTACK.get();
        context.crit = crit;
        LivingEntity livingTarget = context.root instanceof LivingEntity living ? living : null;
        // The saved window is restored with max in the finally block, so a hit that sets a longer
        // window keeps it and the window never ends shorter than before: previous 10 with a hit
        // setting 20 gives 20, previous 10 with no hit gives 10.
        int previousInvulnerableTime = livingTarget == null ? 0 : livingTarget.f_19802_;
        // Grapple hits ignore the target's invulnerability window.
        if (grapple && livingTarget != null) {
            livingTarget.f_19802_ = 0;
        }
        ATTACK.set(context);
        try {
            player.m_5706_(target);
        } finally {
            if (grapple && livingTarget != null) {
                livingTarget.f_19802_ = Math.max(previousInvulnerableTime, livingTarget.f_19802_);
            }
            // Restoring the outer context supports an attack started inside another attack's event
            // handling; removing it when there was none leaves no context on the thread.
            if (previous == null) {
                ATTACK.remove();
            } else {
                ATTACK.set(previous);
            }
        }
        return context.hit;
    }

    public static boolean attackHand(ServerPlayer player, Entity target, InteractionHand hand) {
        return attackHand(player, target, hand, 1.0D);
    }

    /**
     * Main-hand attacks go straight through attack with grapple on; offhand attacks also run as
     * grapple, so either hand ignores the target's invulnerability window.
     */
    public static boolean attackHand(ServerPlayer player, Entity target, InteractionHand hand, double multiplier) {
        if (hand == InteractionHand.MAIN_HAND) {
            return attack(player, target, multiplier, true);
        }
        // Swap the hands so the offhand item attacks as the main hand, with its attributes applied; restored below.
        WeaponAttributes.refresh(player);
        ItemStack previousMain = player.m_21205_();
        ItemStack previousOff = player.m_21206_();
        Multimap<Attribute, AttributeModifier> previousMainModifiers = previousMain.m_41638_(EquipmentSlot.MAINHAND);
        Multimap<Attribute, AttributeModifier> previousOffModifiers = previousOff.m_41638_(EquipmentSlot.OFFHAND);
        // Both hands' modifiers are removed first, then the stacks swap slots and their modifiers
        // are added for the new slots, so attribute values match the swapped items during the
        // attack.
        player.m_21204_().m_22161_(previousMainModifiers);
        player.m_21204_().m_22161_(previousOffModifiers);
        player.m_8061_(EquipmentSlot.MAINHAND, previousOff);
        player.m_8061_(EquipmentSlot.OFFHAND, previousMain);
        Multimap<Attribute, AttributeModifier> swappedMainModifiers = previousOff.m_41638_(EquipmentSlot.MAINHAND);
        Multimap<Attribute, AttributeModifier> swappedOffModifiers = previousMain.m_41638_(EquipmentSlot.OFFHAND);
        player.m_21204_().m_22178_(swappedMainModifiers);
        player.m_21204_().m_22178_(swappedOffModifiers);
        try {
            return nativeAttack(player, target, multiplier, true);
        } finally {
            // The finally block undoes each step in reverse and reapplies the original modifiers
            // even if the attack throws, then updates MeleeAbility.
            player.m_21204_().m_22161_(swappedMainModifiers);
            player.m_21204_().m_22161_(swappedOffModifiers);
            player.m_8061_(EquipmentSlot.MAINHAND, previousMain);
            player.m_8061_(EquipmentSlot.OFFHAND, previousOff);
            player.m_21204_().m_22178_(previousMain.m_41638_(EquipmentSlot.MAINHAND));
            player.m_21204_().m_22178_(previousOff.m_41638_(EquipmentSlot.OFFHAND));
            MeleeAbility.update(player);
        }
    }

    /** Attack damage attribute plus the main hand item's enchantment bonus against the target. */
    public static float weaponDamage(Player player, LivingEntity target) {
        MeleeAbility.update(player);
        return (float) player.m_21133_(Attributes.f_22281_)
                + EnchantmentHelper.m_44833_(player.m_21205_(), target.m_6336_());
    }

    /**
     * LOW priority lets most other handlers run first; for a crit-flagged context on the same
     * attacker and root target it allows the crit and lifts the modifier to at least 1.5, keeping
     * a higher one.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void crit(CriticalHitEvent event) {
        Context context = ATTACK.get();
        if (context != null && context.crit
                && event.getEntity() == context.player
                && CombatTargets.root(event.getTarget()) == context.root) {
            event.setResult(Event.Result.ALLOW);
            event.setDamageModifier(Math.max(1.5F, event.getDamageModifier()));
        }
    }

    /**
     * HIGHEST priority scales the raw amount before other hurt handlers see it: 8.0 with
     * multiplier 1.5 becomes 12.0, and a multiplier of 0 zeroes the hit. A source whose direct
     * entity is not the player, such as a projectile, is left unscaled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void scale(LivingHurtEvent event) {
        Context context = ATTACK.get();
        if (context != null
                && event.getSource().m_7639_() == context.player
                && event.getSource().m_7640_() == context.player
                && CombatTargets.root(event.getEntity()) == context.root) {
            event.setAmount((float) (event.getAmount() * context.multiplier));
        }
    }

    /**
     * LOWEST priority reads the final amount after other handlers, so a hit reduced to 0 does not
     * count as landed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hit(LivingDamageEvent event) {
        Context context = ATTACK.get();
        if (context != null
                && event.getSource().m_7639_() == context.player
                && event.getSource().m_7640_() == context.player
                && CombatTargets.root(event.getEntity()) == context.root
                && event.getAmount() > 0.0F) {
            context.hit = true;
        }
    }
}
