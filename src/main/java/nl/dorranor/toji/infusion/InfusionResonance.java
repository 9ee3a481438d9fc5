package nl.dorranor.toji.infusion;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.abilities.grapple.BossGrappleAbility;
import nl.dorranor.toji.combat.UniversalMobs;
import nl.dorranor.toji.infusion.client.InfusionHud;
import nl.dorranor.toji.kit.KitUseGuard;
import nl.dorranor.toji.kit.SpearItem;
import nl.dorranor.toji.kit.SpearProjectile;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerOptions;
import nl.dorranor.toji.origins.PowerPvP;

/**
 * Weapon-bound resonance: a charge that fills through use of an infused weapon and casts the
 * weapon's art once full.
 */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class InfusionResonance {

    /** Full resonance: cast the art. */
    public static final int MAX = 100;
    /** Per connected weapon hit on a valid target. */
    public static final int HIT = 10;
    /**
     * Gain per connected thrown hit and per kill. A kill stacks on top of the hit that caused it.
     */
    public static final int THROWN = 10;
    public static final int KILL = 15;
    /** Ticks without gain before resonance starts to drain. */
    public static final int DRAIN_AFTER = 8 * 20;
    /** Per second, after the grace period. */
    public static final int DRAIN = 4;
    /** Ticks before the same art can be cast again. */
    public static final int COOLDOWN = 400;
    /** Use ticks below which releasing the spear counts as a tap. */
    public static final int TAP = 10;

    /**
     * Persistent-data keys. TAG holds one compound per weapon key with Value and Last. COOLDOWNS
     * holds one absolute game time per art key.
     */
    static final String TAG = "TojiResonance";
    static final String COOLDOWNS = "TojiArtCooldown";

    private InfusionResonance() {
    }

    /** The weapon identity resonance is bound to. */
    public static String key(ItemStack weapon) {
        // A weapon with a KitId keeps its own resonance. Other weapons of the same item share one
        // entry, and an unregistered item falls back to "weapon".
        if (weapon.m_41782_() && weapon.m_41783_().m_128403_("KitId")) {
            return weapon.m_41783_().m_128342_("KitId").toString();
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(weapon.m_41720_());
        return id == null ? "weapon" : id.toString();
    }

    private static CompoundTag data(Player player) {
        CompoundTag root = player.getPersistentData();
        // A missing or differently typed entry is replaced with an
        // empty compound.
        if (!root.m_128425_(TAG, Tag.TAG_COMPOUND)) {
            root.m_128365_(TAG, new CompoundTag());
        }
        return root.m_128469_(TAG);
    }

    private static long now(Player player) {
        return player.m_9236_().m_46467_();
    }

    /** Resonance of the given weapon; only infused weapons have one. */
    public static int get(Player player, ItemStack weapon) {
        if (InfusionData.get(weapon) == null) {
            return 0;
        }
        // An absent entry reads as 0.
        return data(player).m_128469_(key(weapon)).m_128451_("Value");
    }

    /** Sets the weapon's resonance, clamped to 0..MAX, and syncs it right away. */
    public static void set(ServerPlayer player, ItemStack weapon, int value) {
        CompoundTag all = data(player);
        CompoundTag entry = all.m_128469_(key(weapon));
        // Clamped, so 95 + HIT stores 100, never 105. Last restarts the drain grace period on
        // every set.
        entry.m_128405_("Value", Math.max(0, Math.min(MAX, value)));
        entry.m_128356_("Last", now(player));
        // The entry is put back under its key so it is stored even when it was just created.
        all.m_128365_(key(weapon), entry);
        sync(player, true);
    }

    static void add(ServerPlayer player, ItemStack weapon, int amount) {
        // Non-infused weapons and non-positive amounts are ignored, so add never lowers resonance.
        if (InfusionData.get(weapon) == null || amount <= 0) {
            return;
        }
        set(player, weapon, get(player, weapon) + amount);
    }

    public static int cooldown(Player player, InfusionType type) {
        if (type == null) {
            return 0;
        }
        long until = player.getPersistentData().m_128469_(COOLDOWNS).m_128454_(type.key);
        // Remaining ticks until the art is ready. An unknown type reads 0, and ends already passed
        // clamp to 0.
        return (int) Math.max(0, until - now(player));
    }

    private static void startCooldown(Player player, InfusionType type) {
        CompoundTag root = player.getPersistentData();
        CompoundTag cd = root.m_128469_(COOLDOWNS);
        // Stored as an absolute game time: 400 ticks, 20 seconds, from now.
        cd.m_128356_(type.key, now(player) + COOLDOWN);
        root.m_128365_(COOLDOWNS, cd);
    }

    public static void clearCooldowns(Player player) {
        player.getPersistentData().m_128473_(COOLDOWNS);
    }

    /**
     * Counts toward resonance: a living enemy, or a dead hostile or recognized boss; never the
     * player itself, a tamed pet, a protected companion, an ally, or disallowed PvP.
     */
    public static boolean fills(ServerPlayer player, LivingEntity victim) {
        // Every check runs on the entity CombatTargets.root returns, not on the entity that was
        // hit.
        Entity root = CombatTargets.root(victim);
        if (!(root instanceof LivingEntity target) || root == player) {
            return false;
        }
        // Players are decided by the PvP rule alone, before the option, pet and ally checks.
        if (root instanceof Player other) {
            return PowerPvP.allowed(player, other);
        }
        if (!PowerOptions.canHit(player, root, PowerOptions.enemyOption(OriginState.origin(player)))) {
            return false;
        }
        if (root instanceof TamableAnimal pet && pet.m_21824_() || UniversalMobs.protectedCompanion(player, root)
                || player.m_7307_(root)) {
            return false;
        }
        // A living target must be an enemy of the player. A dead one, during the kill event,
        // counts only if hostile or a boss.
        if (target.m_6084_()) {
            return CombatTargets.enemyOf(player, root);
        }
        return root instanceof Enemy || InfusionDamage.boss(root);
    }

    /** A connected weapon hit, melee or thrown, fills resonance. */
    static void hit(ServerPlayer player, LivingEntity victim, ItemStack weapon, boolean thrown) {
        if (!fills(player, victim)) {
            return;
        }
        add(player, weapon, thrown ? InfusionResonance.THROWN : InfusionResonance.HIT);
    }

    @SubscribeEvent
    public static void kill(LivingDeathEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }
        // Kills with the infused weapon fill resonance, thrown spear kills included.
        ItemStack weapon;
        DamageSource source = event.getSource();
        if (source.m_7640_() instanceof SpearProjectile spear) {
            weapon = spear.stack();
        } else if (source.m_276093_(DamageTypes.f_268464_) && source.m_7640_() == player) {
            weapon = player.m_21205_();
        } else {
            return;
        }
        if (InfusionData.get(weapon) != null && fills(player, event.getEntity())) {
            add(player, weapon, InfusionResonance.KILL);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Server side, end phase, every fifth tick: drain every 20 ticks, change check every 5.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 5 != 0) {
            return;
        }
        // Drain once a second, after the grace period.
        if (player.f_19797_ % 20 == 0) {
            drain(player);
        }
        // Sync on a real change only.
        sync(player, false);
    }

    public static void drain(ServerPlayer player) {
        CompoundTag all = data(player);
        long now = now(player);
        // Every stored weapon drains, not only the held one. Sync is not forced here; the tick's
        // sync sends a change to the held weapon.
        for (String key : all.m_128431_()) {
            CompoundTag entry = all.m_128469_(key);
            int value = entry.m_128451_("Value");
            // Last is not touched while draining, so an idle weapon keeps losing DRAIN every
            // second. A value of 40 left idle starts draining after 160 ticks and is empty 10
            // seconds later.
            if (value > 0 && now - entry.m_128454_("Last") > DRAIN_AFTER) {
                entry.m_128405_("Value", Math.max(0, value - DRAIN));
                all.m_128365_(key, entry);
            }
        }
    }

    /** The full sync package for the hand weapon. */
    public static ResonancePacket packet(ServerPlayer player) {
        ItemStack weapon = player.m_21205_();
        InfusionType type = InfusionData.get(weapon);
        // A non-infused hand weapon syncs as type 0, value 0, cooldown 0.
        if (type == null) {
            return new ResonancePacket(player.m_19879_(), 0, 0, 0);
        }
        return new ResonancePacket(player.m_19879_(), type.index(), get(player, weapon),
                cooldown(player, type));
    }

    /**
     * Last packet sent per player UUID, on the server. Login and logout clear the entry, so the
     * first sync after reconnecting always sends.
     */
    private static final Map<UUID, ResonancePacket> SENT = new HashMap<>();

    /** Sends the state on a real change, or when forced. */
    static void sync(ServerPlayer player, boolean force) {
        ResonancePacket next = packet(player);
        // Unchanged means the same type and value, a cooldown that is running or idle on both
        // sides, and a cooldown that has not grown. Starting or lengthening a cooldown therefore
        // sends a packet.
        ResonancePacket last = SENT.get(player.m_20148_());
        // A cooldown that merely counts down does not need a packet.
        boolean same = last != null && last.type() == next.type() && last.value() == next.value()
                && (last.cooldown() > 0) == (next.cooldown() > 0)
                && next.cooldown() <= last.cooldown();
        if (same && !force) {
            return;
        }
        SENT.put(player.m_20148_(), next);
        // Goes to the player and to everyone tracking them.
        TojiNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), next);
    }

    /** Players who start tracking another player get its current state too. */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer target) {
            // Sent only to the new viewer, without touching SENT.
            TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), packet(target));
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        SENT.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        SENT.remove(event.getEntity().m_20148_());
    }

    /** Outcome of a cast attempt. */
    public enum Cast { CAST, NOT_READY, COOLDOWN, BLOCKED }

    /** Can the player cast with this weapon right now? No mutation, no side effects. */
    public static Cast check(ServerPlayer player, ItemStack weapon) {
        InfusionType type = InfusionData.get(weapon);
        // The weapon must be the held stack itself or one ItemStack.m_41728_ matches with it.
        if (type == null || !player.m_6084_() || player.m_5833_()
                || (player.m_21205_() != weapon && !ItemStack.m_41728_(player.m_21205_(), weapon))) {
            // No infused weapon, or not held anymore.
            return Cast.BLOCKED;
        }
        // Use blocks and an active grapple veto a cast too.
        if (KitUseGuard.blocked(player, weapon)
                || BossGrappleAbility.active(player)) {
            return Cast.BLOCKED;
        }
        // Order sets precedence: BLOCKED, then COOLDOWN, then NOT_READY. A full resonance during a
        // cooldown reports COOLDOWN.
        if (cooldown(player, type) > 0) {
            return Cast.COOLDOWN;
        }
        if (get(player, weapon) < MAX) {
            return Cast.NOT_READY;
        }
        return Cast.CAST;
    }

    /** Casts the held weapon's art when ready, emptying its resonance and starting the cooldown. */
    public static Cast tryCast(ServerPlayer player) {
        ItemStack weapon = player.m_21205_();
        Cast outcome = check(player, weapon);
        if (outcome != Cast.CAST) {
            return outcome;
        }
        // Resonance is emptied, the cooldown started and the state synced before the art runs, so
        // a cast attempt made from within the art finds no charge.
        InfusionType type = InfusionData.get(weapon);
        CompoundTag all = data(player);
        CompoundTag entry = all.m_128469_(key(weapon));
        entry.m_128405_("Value", 0);
        entry.m_128356_("Last", now(player));
        all.m_128365_(key(weapon), entry);
        startCooldown(player, type);
        sync(player, true);
        InfusionArts.cast(player, type, weapon);
        return Cast.CAST;
    }

    /** Right-clicking an infused weapon casts its art when ready. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void rightClick(PlayerInteractEvent.RightClickItem event) {
        // Main hand only.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            // Off-hand use is never intercepted.
            return;
        }
        ItemStack stack = event.getItemStack();
        if (InfusionData.get(stack) == null) {
            return;
        }
        // The spear is drawn like a bow; a click only casts while it is flying.
        if (stack.m_150930_(TojiContent.INVERTED_SPEAR.get()) && !SpearItem.flying(stack)) {
            // A spear that is not flying keeps its normal draw.
            return;
        }
        if (event.getLevel().f_46443_) {
            // The client side only gives HUD feedback.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> InfusionHud.clicked());
            return;
        }
        // The event is cancelled only on a successful cast; any other outcome leaves normal item
        // use running.
        if (event.getEntity() instanceof ServerPlayer player && tryCast(player) == Cast.CAST) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    /** A quick tap with the infused spear casts its art instead of throwing. */
    @SubscribeEvent
    public static void release(LivingEntityUseItemEvent.Stop event) {
        ItemStack stack = event.getItem();
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        boolean isSpear = stack.m_150930_(TojiContent.INVERTED_SPEAR.get())
                && InfusionData.get(stack) != null;

        if (isSpear) {
            // A longer draw is left to the spear itself; only a quick tap casts here.
            int charged = stack.m_41779_() - event.getDuration();
            // charged is m_41779_ minus the remaining duration. With a total of 100 and 93 left it
            // is 7, below TAP, so it counts as a tap.
            if (charged >= TAP) {
                return;
            }

            if (player.m_9236_().f_46443_) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> InfusionHud.clicked());
                return;
            }

            if (player instanceof ServerPlayer serverPlayer) {
                // The outcome is ignored and the stop event is not cancelled.
                tryCast(serverPlayer);
            }
        }
    }

}
