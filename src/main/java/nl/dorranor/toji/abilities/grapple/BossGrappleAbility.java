/*
 * Lets a player who is dash attacking latch onto a boss or enemy at low health, pinning them
 * beside the struck entity while they punch it. The latch ends on a hit limit, damage taken, a
 * timeout or an obstruction. tryLatch checks target, range, cooldown and line of sight, then
 * stores a Latch in ACTIVE under the player's UUID and starts the cooldown. Each player tick moves
 * the player with the anchor and punches while holding; attack clicks are redirected into punch.
 * release removes the latch and can launch the player sideways and upward, and logout, clone or a
 * dimension change clears both maps.
 */
package nl.dorranor.toji.abilities.grapple;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.abilities.dashattack.CombatAttack;
import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.abilities.dashattack.DashCombatAbility;
import nl.dorranor.toji.abilities.dashattack.WeaponAttributes;
import nl.dorranor.toji.abilities.sprint.SprintAbility;
import nl.dorranor.toji.animation.AbilityAnimations;
import nl.dorranor.toji.animation.AbilityPose;
import nl.dorranor.toji.network.GrappleAnchorPacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.origins.OriginState;

@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class BossGrappleAbility {

    /**
     * Entity types in this tag count as bosses whatever their health; isBoss checks it alongside
     * the dragon, wither and health tests.
     */
    public static final TagKey<EntityType<?>> BOSSES = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation("tojisurvival", "bosses"));

    /**
     * An entry exists only between a successful tryLatch and release or clear, and active,
     * holding, punch and tick all look the player up here.
     */
    private static final Map<UUID, Latch> ACTIVE = new HashMap<>();
    /**
     * Level game time before which the player cannot latch again; written on each successful latch
     * and dropped only by clear.
     */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();

    /**
     * anchor is the entity that was struck, which the player follows and punches; boss is its
     * root, used for life checks and to match click targets.
     */
    private static final class Latch {
        final Entity anchor;
        final LivingEntity boss;
        /**
         * Hold position minus the anchor's position at latch time, so tick can rebuild the hold as
         * the anchor moves.
         */
        final Vec3 offset;
        /**
         * Ticks since latching; drives both the GRAPPLE_MAX_TICKS timeout and the punch cadence
         * through nextPunch.
         */
        int age;
        int ownHits;
        int receivedHits;
        boolean holding;
        long nextPunch;

        Latch(Entity anchor, LivingEntity boss, Vec3 offset) {
            this.anchor = anchor;
            this.boss = boss;
            this.offset = offset;
        }
    }

    /**
     * Multi-part targets are resolved to their root first, so hitting any part of a large boss is
     * judged by the whole entity; players never count.
     */
    public static boolean isBoss(Entity target) {
        Entity root = CombatTargets.root(target);
        return root instanceof LivingEntity living && !(root instanceof Player)
                && living.m_6084_() && (root instanceof EnderDragon || root instanceof WitherBoss
                || root.m_6095_().m_204039_(BOSSES)
                || living.m_21233_() >= TojiConfig.BOSS_HEALTH.get());
    }

    public static boolean eligible(Entity target) {
        return isBoss(target) || CombatTargets.enemy(target);
    }

    public static boolean weapon(ItemStack stack) {
        return WeaponAttributes.tool(stack);
    }

    public static boolean paired(Player player) {
        return GrappleLoadout.paired(player);
    }

    /**
     * Re-read on every punch, so changing items mid-latch changes the limit for the remaining
     * hits.
     */
    public static int hitLimit(Player player) {
        return paired(player) ? TojiConfig.GRAPPLE_DUAL_HITS.get() : TojiConfig.GRAPPLE_MAX_HITS.get();
    }

    public static boolean active(Player player) {
        return ACTIVE.containsKey(player.m_20148_());
    }

    public static boolean holding(Player player) {
        Latch latch = ACTIVE.get(player.m_20148_());
        return latch != null && latch.holding;
    }

    /**
     * Ignored when not latched or when the state is unchanged, so the animation restarts only on a
     * real change.
     */
    public static void hold(ServerPlayer player, boolean on) {
        Latch latch = ACTIVE.get(player.m_20148_());
        if (latch == null || latch.holding == on) return;
        latch.holding = on;
        AbilityAnimations.play(player, on ? AbilityPose.GRAPPLE_BARRAGE : AbilityPose.GRAPPLE_IDLE);
    }

    /**
     * Shared gate for tryLatch, punch and every tick; failing it while latched ends the latch on
     * the next tick.
     */
    private static boolean usable(ServerPlayer player) {
        return OriginState.isHeavenly(player) && player.m_6084_() && !player.m_5833_()
                && !player.m_20159_() && !player.m_5803_()
                && (!player.m_150110_().f_35935_ || player.m_7500_())
                && !player.m_21255_();
    }

    // Upgraded heavenly players may latch at 40% health or less, others at 20%.
    public static boolean lowHealth(Player player, Entity target) {
        // The ratio is current over max health, and a zero max is rejected before dividing.
        // Example: 30 of 100 gives 0.3, which passes for an upgraded player (limit 0.4) but not
        // for others (limit 0.2).
        return CombatTargets.root(target) instanceof LivingEntity living && living.m_6084_() && living.m_21233_() > 0
                && (double) living.m_21223_() / living.m_21233_()
                <= (OriginState.heavenlyUpgraded(player) ? 0.4D : 0.2D);
    }

    // Fixed 20% health threshold.
    public static boolean lowHealth(Entity target) {
        return CombatTargets.root(target) instanceof LivingEntity living && living.m_6084_() && living.m_21233_() > 0
                && (double) living.m_21223_() / living.m_21233_() <= 0.2D;
    }

    // Point of the target's box nearest to the player's eye, slightly lowered.
    public static Vec3 contact(ServerPlayer player, Entity target) {
        Vec3 eye = player.m_146892_();
        AABB box = target.m_20191_();
        // Clamping each eye coordinate into the box returns the eye itself when it lies inside;
        // the height is taken 0.15 below the eye before clamping.
        return new Vec3(Mth.m_14008_(eye.f_82479_, box.f_82288_, box.f_82291_),
                Mth.m_14008_(eye.f_82480_ - 0.15, box.f_82289_, box.f_82292_),
                Mth.m_14008_(eye.f_82481_, box.f_82290_, box.f_82293_));
    }

    /**
     * Any failed check returns false before anything is stored, and creative players skip the
     * low-health test. Only once every check passes are the latch stored, the dash cancelled, the
     * cooldown set and the player moved.
     */
    public static boolean tryLatch(ServerPlayer player, Entity anchor, Vec3 contact) {
        if (!usable(player) || active(player) || !DashCombatAbility.active(player)) return false;
        if (!player.m_7500_() && !lowHealth(player, anchor)) return false;
        if (!eligible(anchor) || player.m_7307_(CombatTargets.root(anchor))
                || anchor.m_9236_() != player.m_9236_()) return false;
        double range = TojiConfig.GRAPPLE_RANGE.get();
        // Squared distances are compared; the 0.01 slack keeps a contact exactly at range.
        // Example: range 3 accepts a squared distance up to 9.01.
        if (player.m_146892_().m_82557_(contact) > range * range + 0.01) return false;

        long now = player.m_9236_().m_46467_();
        // With no entry the default is Long.MIN_VALUE, so a first latch is never blocked by
        // cooldown.
        if (now < COOLDOWNS.getOrDefault(player.m_20148_(), Long.MIN_VALUE)) return false;

        BlockHitResult wall = player.m_9236_().m_45547_(new ClipContext(player.m_146892_(), contact,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A block hit only blocks the latch when it lies strictly nearer than the contact, with
        // 0.01 slack, so a hit landing on the contact itself still passes.
        if (wall.m_6662_() != HitResult.Type.MISS && player.m_146892_().m_82557_(wall.m_82450_()) + 0.01
                < player.m_146892_().m_82557_(contact)) return false;

        // Hold position just outside the contact point, on the player's side.
        Vec3 out = player.m_146892_().m_82546_(contact).m_82541_();
        // When the eye sits on the contact point the direction collapses, so the reverse of the
        // look vector is used instead.
        if (out.m_82556_() < 0.01) out = player.m_20154_().m_82490_(-1);
        // The hold lies 0.7 beyond the contact toward the player, then is lowered by the eye
        // height so it becomes a position for the player's feet.
        Vec3 hold = contact.m_82549_(out.m_82490_(0.7)).m_82492_(0, player.m_20192_(), 0);
        // The player's box is shifted to the hold position and tested for free space.
        if (!player.m_9236_().m_45756_(player, player.m_20191_().m_82383_(hold.m_82546_(player.m_20182_())))) {
            // Blocked: raise the hold by at most half a block, up to the anchor's base.
            double lift = Math.min(0.5, Math.max(0, anchor.m_20186_() + 0.001 - hold.f_82480_));
            Vec3 raised = hold.m_82520_(0, lift, 0);
            if (lift <= 0 || !player.m_9236_().m_45756_(player,
                    player.m_20191_().m_82383_(raised.m_82546_(player.m_20182_())))) return false;
            hold = raised;
        }

        ACTIVE.put(player.m_20148_(), new Latch(anchor, (LivingEntity) CombatTargets.root(anchor),
                hold.m_82546_(anchor.m_20182_())));
        // tryLatch required the dash to be active; it is ended here so the latch takes over the
        // player's movement.
        DashCombatAbility.cancel(player);
        COOLDOWNS.put(player.m_20148_(), now + TojiConfig.GRAPPLE_COOLDOWN.get());
        TojiNetwork.syncGrapple(player, true);
        AbilityAnimations.play(player, AbilityPose.GRAPPLE_IDLE);
        player.m_5661_(Component.m_237115_("message.tojisurvival.grapple_start"), true);
        // Snaps the player into place at once rather than waiting for the next tick.
        follow(player, hold);
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void click(AttackEntityEvent event) {
        // Special combat attacks pass through untouched; while latched every other attack is
        // cancelled, and only clicks on the latched boss's root become punches.
        if (!(event.getEntity() instanceof ServerPlayer player) || CombatAttack.special(player)) return;
        Latch latch = ACTIVE.get(player.m_20148_());
        if (latch == null) return;
        event.setCanceled(true);
        if (CombatTargets.root(event.getTarget()) != latch.boss) return;
        punch(player);
    }

    /**
     * Called by clicks and by tick while holding. The hand comes from the hit count, and nextPunch
     * is set from that hand's interval before attacking, so a miss still uses up the interval.
     * Only landed hits count toward hitLimit; reaching it or killing the boss releases with a
     * launch.
     */
    public static void punch(ServerPlayer player) {
        Latch latch = ACTIVE.get(player.m_20148_());
        if (latch == null || !usable(player) || !latch.boss.m_6084_()) return;
        if (latch.age < latch.nextPunch) return;
        InteractionHand hand = GrappleLoadout.hand(player, latch.ownHits);
        latch.nextPunch = latch.age + GrappleLoadout.interval(player, hand);
        boolean hit = CombatAttack.attackHand(
                player, latch.anchor, hand, GrappleLoadout.damageMultiplier(player));
        player.m_21011_(hand, true);
        if (hit) {
            latch.ownHits++;
            TojiNetwork.grappleFlash(player, latch.anchor, hand, latch.ownHits);
            // Pitch varies randomly from 1.0 up to 1.17 per hit.
            AbilitySounds.play(player, AbilitySounds.GRAPPLE_HIT, 0.47f,
                    1.0f + player.m_217043_().m_188501_() * 0.17f);
        }
        if (latch.ownHits >= hitLimit(player) || !latch.boss.m_6084_()) release(player, true);
    }

    // Enough hits taken from living attackers breaks the latch.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void received(LivingDamageEvent event) {
        // Zero or negative damage, damage without a living source and self-inflicted damage do not
        // count.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0f) return;
        if (!(event.getSource().m_7639_() instanceof LivingEntity source) || source == player) return;
        Latch latch = ACTIVE.get(player.m_20148_());
        if (latch == null) return;
        // Example: with GRAPPLE_RECEIVED_HITS at 3, the third counted hit releases the player with
        // a launch.
        if (++latch.receivedHits >= TojiConfig.GRAPPLE_RECEIVED_HITS.get()) release(player, true);
    }

    public static void release(ServerPlayer player, boolean launch) {
        // Removing first makes release idempotent: a second call finds no latch and does nothing.
        Latch latch = ACTIVE.remove(player.m_20148_());
        if (latch == null) return;
        TojiNetwork.syncGrapple(player, false);
        AbilityAnimations.play(player, AbilityPose.NONE);
        // With launch false or a dead player only the latch and animation are ended.
        if (!launch || !player.m_6084_()) return;
        Vec3 away = player.m_20182_().m_82546_(latch.anchor.m_20191_().m_82399_());
        // Only the horizontal direction away from the anchor's box centre is kept, normalized.
        away = new Vec3(away.f_82479_, 0, away.f_82481_).m_82541_();
        // Directly above or below the centre the vector nearly vanishes, so the reversed
        // horizontal look direction is used.
        if (away.m_82556_() < 0.01) {
            Vec3 look = player.m_20154_();
            away = new Vec3(-look.f_82479_, 0, -look.f_82481_).m_82541_();
        }
        // Example: GRAPPLE_LAUNCH 1.2 with away (1, 0, 0) gives a velocity of (1.2, 0.55, 0).
        Vec3 launchVelocity = away.m_82490_(TojiConfig.GRAPPLE_LAUNCH.get()).m_82520_(0, 0.55, 0);
        SprintAbility.feedPropulsion(player, launchVelocity);
        player.m_20256_(launchVelocity);
        player.f_19812_ = true;
        player.f_19864_ = true;
        // The motion packet goes straight to this player so the client applies the launch.
        player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Acts once per tick, in the END phase and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Latch latch = ACTIVE.get(player.m_20148_());
        if (latch == null) return;
        // Thanks to short-circuiting age only advances when the earlier checks pass; going past
        // GRAPPLE_MAX_TICKS expires the latch, and a launch happens only if the player is alive.
        if (!usable(player) || player.m_6144_() || !latch.boss.m_6084_()
                || latch.boss.m_9236_() != player.m_9236_() || latch.anchor.m_213877_()
                || ++latch.age > TojiConfig.GRAPPLE_MAX_TICKS.get()) {
            release(player, player.m_6084_());
            return;
        }
        Vec3 next = latch.anchor.m_20182_().m_82549_(latch.offset);
        // The squared distance was compared against range squared in tryLatch, so over 64 means
        // the hold moved more than 8 blocks from the player.
        if (player.m_20182_().m_82557_(next) > 64.0) {
            release(player, true);
            return;
        }
        if (!player.m_9236_().m_45756_(player, player.m_20191_().m_82383_(next.m_82546_(player.m_20182_())))) {
            release(player, true);
            return;
        }
        // Let go when a block lies between the current and the next position.
        BlockHitResult wall = player.m_9236_().m_45547_(
                new ClipContext(player.m_20182_().m_82520_(0, 0.5, 0), next.m_82520_(0, 0.5, 0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (wall.m_6662_() != HitResult.Type.MISS) {
            release(player, true);
            return;
        }
        follow(player, next);
        // A punch is tried every tick while holding; punch's own nextPunch gate sets the real
        // rate.
        if (latch.holding) punch(player);
    }

    // Pins the player to the given position and tells the client about it.
    private static void follow(ServerPlayer player, Vec3 next) {
        player.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        player.f_8906_.m_9953_();
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0;
        // The same coordinates go to this player only, as a GrappleAnchorPacket.
        TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new GrappleAnchorPacket(next.f_82479_, next.f_82480_, next.f_82481_));
    }

    /**
     * Releases without launch, then removes again and drops the cooldown; the second remove also
     * covers players that are not server players.
     */
    private static void clear(Player player) {
        if (player instanceof ServerPlayer server) release(server, false);
        ACTIVE.remove(player.m_20148_());
        COOLDOWNS.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) { clear(event.getEntity()); }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { clear(event.getEntity()); }
}
