/*
 * Runs an aimed teleport that can end in a punch. activate checks the player's state and cooldown,
 * then casts the look ray. The ray reaches 30 blocks, or 100 when evolved, and stops at the first
 * unloaded block or solid hit. The nearest hittable living entity on the ray becomes the target;
 * with no target the player lands at a spot near the ray's end where the body fits. Punches pass a
 * flat amount through a ThreadLocal that the lowest-priority damage handler applies. The
 * end-of-tick server handler then fires the queued follow-up blasts and stops launched mobs; the
 * IMMUNE, FOLLOW and LAUNCHES collections are static and shared across all players.
 */
package nl.dorranor.toji.abilities.girl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.animation.AbilityAnimations;
import nl.dorranor.toji.animation.AbilityPose;
import nl.dorranor.toji.combat.CombatStun;
import nl.dorranor.toji.combat.TechniqueHit;
import nl.dorranor.toji.network.GirlStatePacket;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.origins.PowerOptions;
import nl.dorranor.toji.village.SorcererHead;

/** Aimed teleport that punches the first hittable mob along the look ray with flat damage and a launch. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class GirlTeleport {
    /**
     * Registry key of the punch damage type; flatHit resolves it from the level's registry access
     * every time it builds a DamageSource.
     */
    public static final ResourceKey<DamageType> PUNCH = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("tojisurvival", "girl_punch"));

    /**
     * Pending flat hit; flat() matches the mob and the exact DamageSource instance, so only this
     * hurt call is rewritten.
     */
    private record Flat(LivingEntity mob, DamageSource source, float amount) {}
    private static final ThreadLocal<Flat> DAMAGE = new ThreadLocal<>();
    /**
     * Player UUID to the game time when punch immunity ends; only clear removes entries.
     */
    private static final Map<UUID, Long> IMMUNE = new HashMap<>();
    /**
     * Delayed follow-up blasts, each fired once its time arrives.
     */
    private static final List<Follow> FOLLOW = new ArrayList<>();
    /**
     * Active launches; each expires 30 ticks after it starts.
     */
    private static final List<Launch> LAUNCHES = new ArrayList<>();
    private record Follow(ServerPlayer player, LivingEntity mob, long at) {}
    private record Launch(LivingEntity mob, Vec3 start, Vec3 direction, long end) {}

    private static long now(Player p) { return p.m_9236_().m_46467_(); }
    /**
     * The comparison is strict, so a punch at tick 100 gives immunity through tick 109.
     */
    public static boolean immune(Player p) { return IMMUNE.getOrDefault(p.m_20148_(), 0L) > now(p); }
    /**
     * Ready time minus now, clamped to 0..20; ready at 120 and now 105 gives 15, and a missing key
     * reads as 0, giving no cooldown.
     */
    public static int cooldown(Player p) { return (int) Math.max(0L, Math.min(20L, p.getPersistentData().m_128454_("GirlTeleportReady") - now(p))); }
    /**
     * Matches FOLLOW entries by player reference and leaves LAUNCHES untouched.
     */
    public static void clear(Player p) { IMMUNE.remove(p.m_20148_()); FOLLOW.removeIf(f -> f.player == p); }
    public static void sync(ServerPlayer p) { TojiNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new GirlStatePacket(cooldown(p), GirlShout.cooldown(p))); }
    /**
     * Sends the cooldowns to the client every fifth tick of the player's tick counter.
     */
    public static void tick(ServerPlayer p) { if (p.f_19797_ % 5 == 0) sync(p); }

    /**
     * Moves the player's bounding box to the candidate feet position and requires it within world
     * height, in a loaded block, inside the border, and free of collisions and liquid.
     */
    private static boolean safe(ServerPlayer p, Vec3 feet) {
        ServerLevel level = p.m_284548_();
        AABB box = p.m_20191_().m_82383_(feet.m_82546_(p.m_20182_()));
        return feet.f_82480_ >= level.m_141937_()
            && feet.f_82480_ + p.m_20206_() < level.m_151558_()
            && level.m_46805_(BlockPos.m_274446_(feet))
            && level.m_6857_().m_61935_(box)
            && level.m_45756_(p, box)
            && !level.m_46855_(box);
    }

    /**
     * Returns false with no side effects when stunned, inactive, dead, spectating, riding,
     * sleeping, cooling down, or given a non-finite angle or a pitch beyond 90 degrees.
     */
    public static boolean activate(ServerPlayer p, float yaw, float pitch) {
        if (CombatStun.active(p) || !GirlAbility.active(p) || !p.m_6084_() || p.m_5833_() || p.m_20159_() || p.m_5803_() || !Float.isFinite(yaw) || !Float.isFinite(pitch) || Math.abs(pitch) > 90.0f || cooldown(p) > 0) return false;
        Vec3 eye = p.m_146892_(); Vec3 look = Vec3.m_82498_(pitch, Mth.m_14177_(yaw)).m_82541_();
        double limit = GirlAbility.evolved(p) ? 100.0 : 30.0;
        // The loop samples whole-block steps; if the block 7 steps out is unloaded, range becomes
        // 6.
        double range = limit - 0.001;
        // Shorten the range to stop before the first unloaded block along the ray.
        for (int i = 1; i <= limit; i++) if (!p.m_284548_().m_46805_(BlockPos.m_274446_(eye.m_82549_(look.m_82490_(i))))) { range = i - 1.0; break; }
        // Happens only when the first sampled block is already unloaded.
        if (range < 1.0) return false;
        Vec3 end = eye.m_82549_(look.m_82490_(range));
        BlockHitResult block = p.m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_();
        // best starts at the squared distance to the ray's end, so entities past a wall never win.
        double best = eye.m_82557_(end); LivingEntity target = null; Vec3 contact = null;
        int budget = 0; // caps the number of entities checked per activation
        // Tests the hit entity's own box, grown by 0.1, but records its root as the target; the
        // scan stops after 512 entities.
        for (Entity e : p.m_284548_().m_45933_(p, new AABB(eye, end).m_82400_(1.0))) { if (++budget > 512) break; Entity root = CombatTargets.root(e); if (root instanceof LivingEntity candidate && PowerOptions.canHit(p, candidate, PowerOptions.Option.PUNCH)) { Optional<Vec3> hit = e.m_20191_().m_82400_(0.1).m_82371_(eye, end); if (hit.isPresent() && eye.m_82557_(hit.get()) < best) { best = eye.m_82557_(hit.get()); target = candidate; contact = hit.get(); } } }
        Vec3 feet = null;
        if (target == null) {
            // Base landing point: on a miss the eyes sit at the ray's end; on a top face the feet
            // sit 0.02 above it; on other faces it backs off 0.55 and drops by eye height.
            Vec3 a = block.m_6662_() == HitResult.Type.MISS ? end.m_82520_(0, -p.m_20192_(), 0) : block.m_82434_() == Direction.UP ? end.m_82520_(0, .02, 0) : end.m_82546_(look.m_82490_(.55)).m_82520_(0, -p.m_20192_(), 0);
            // Step back along the ray until the body fits, also trying small vertical offsets at each step.
            for (double back = 0.0; back <= Math.min(12.0, range); back += .25) { Vec3 candidate = a.m_82546_(look.m_82490_(back)); if (safe(p, candidate)) { feet = candidate; break; }
                // Vertical offsets are tried only when the unshifted candidate fails, and they
                // must stay within range of the player. Back-off runs in 0.25 steps up to 12
                // blocks, at most 49 steps.
                for (double up : new double[]{.5, 1.0, -.5, -1.0}) { Vec3 b = candidate.m_82520_(0, up, 0); if (safe(p, b) && b.m_82557_(p.m_20182_()) <= limit * limit) { feet = b; break; } }
                if (feet != null) break; }
        } else { double back = p.m_20205_() / 2.0F + .3; Vec3 near = contact.m_82546_(look.m_82490_(back)); Vec3 a = new Vec3(near.f_82479_, Math.max(target.m_20186_(), contact.f_82480_ - p.m_20192_()), near.f_82481_); if (safe(p, a)) feet = a;
            // The first try stands half the player's width plus 0.3 short of the contact point, no
            // lower than the target's feet; this fallback keeps that spot but drops it by eye
            // height.
            if (feet == null) { a = near.m_82520_(0, -p.m_20192_(), 0); if (safe(p, a)) feet = a; }
            // The landing box, grown by 1.2, must touch the target's box so the punch lands within
            // reach.
            if (feet != null && !p.m_20191_().m_82383_(feet.m_82546_(p.m_20182_())).m_82400_(1.2).m_82381_(target.m_20191_())) feet = null; }
        // Moves under 0.2 blocks are rejected only when there is no target; a punch can happen
        // without moving.
        if (feet == null || feet.m_82557_(p.m_20182_()) > limit * limit + .001 || (feet.m_82557_(p.m_20182_()) < .04 && target == null)) return false;
        // airborne is read before the move so the punch judges where the player was. The move
        // clears velocity and fall distance and starts a 20-tick cooldown.
        boolean airborne = !p.m_20096_(); Vec3 old = p.m_20182_(); p.f_8906_.m_9774_(feet.f_82479_, feet.f_82480_, feet.f_82481_, p.m_146908_(), p.m_146909_()); p.m_20256_(Vec3.f_82478_); p.f_19789_ = 0; p.getPersistentData().m_128356_("GirlTeleportReady", now(p) + 20L);
        p.m_284548_().m_8767_(ParticleTypes.f_123750_, old.f_82479_, old.f_82480_ + 1, old.f_82481_, 6, .35, .4, .35, .01);
        p.m_284548_().m_8767_(ParticleTypes.f_123810_, feet.f_82479_, feet.f_82480_ + 1, feet.f_82481_, 12, .3, .5, .3, .03);
        p.m_9236_().m_6263_(null, feet.f_82479_, feet.f_82480_, feet.f_82481_, SoundEvents.f_11852_, SoundSource.PLAYERS, .65f, 1.35f);
        if (target != null) punch(p, target, look, airborne); sync(p); return true;
    }
    /**
     * Takes airborne from the player's current ground state.
     */
    public static void punch(ServerPlayer p, LivingEntity t, Vec3 l) { punch(p, t, l, !p.m_20096_()); }
    public static void punch(ServerPlayer p, LivingEntity t, Vec3 l, boolean airborne) {
        if (!GirlAbility.active(p) || !PowerOptions.canHit(p, t, PowerOptions.Option.PUNCH)) return;
        // Flat damage is 20; when evolved it is 90, or 40 against a boss.
        AbilityAnimations.play(p, AbilityPose.GIRL_PUNCH); IMMUNE.put(p.m_20148_(), now(p) + 10L); boolean evolved = GirlAbility.evolved(p); float amount = evolved ? (GirlAbility.boss(t) ? 40.0F : 90.0F) : 20.0F;
        // Launch direction is the flattened look; a straight-down look falls back to
        // player-to-target, and then to +Z. The mob gets horizontal speed 2 plus 0.2 upward.
        explosion(p, t, evolved); if (hit(p, t, amount) && t.m_6084_()) { Vec3 h = new Vec3(l.f_82479_, 0, l.f_82481_).m_82541_(); if (h.m_82556_() < .01) h = new Vec3(t.m_20185_() - p.m_20185_(), 0, t.m_20189_() - p.m_20189_()).m_82541_(); if (h.m_82556_() < .01) h = new Vec3(0, 0, 1); t.m_20256_(h.m_82490_(2).m_82520_(0, .2, 0));
            t.f_19812_ = true;
            // The flags make the new velocity get sent. Each mob keeps only one launch, and
            // airborne punches stun for 40 ticks.
            t.f_19864_ = true; LAUNCHES.removeIf(a -> a.mob == t); LAUNCHES.add(new Launch(t, t.m_20182_(), h, now(p) + 30L)); if (airborne) CombatStun.apply(t, 40); }
        // Evolved punches queue two 5-damage follow-ups, 3 and 6 ticks later.
        p.m_21011_(InteractionHand.MAIN_HAND, true); if (evolved) { FOLLOW.add(new Follow(p, t, now(p) + 3L)); FOLLOW.add(new Follow(p, t, now(p) + 6L)); }
    }
    public static boolean hit(ServerPlayer p, LivingEntity t, float amount) { return PowerOptions.canHit(p, t, PowerOptions.Option.PUNCH) && flatHit(p, t, amount); }
    private static boolean flatHit(LivingEntity p, LivingEntity t, float amount) {
        DamageSource s = new DamageSource(p.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(PUNCH), p, p);
        // Absorption is zeroed so it does not soak the flat amount, and the finally block restores
        // it. The finally block also restores any outer pending hit.
        Flat old = DAMAGE.get(); float absorb = t.m_6103_(); t.m_7911_(0.0f); DAMAGE.set(new Flat(t, s, amount));
        // Ender dragons are hurt through their part-damage call on one of their parts instead of
        // the normal hurt.
        try { return TechniqueHit.hurt("punch", TechniqueHit.settings("punch", 1.0F, false, false, true, amount), () -> t instanceof EnderDragon d ? d.m_31120_(d.f_31080_, s, amount) : t.m_6469_(s, amount)); }
        finally { t.m_7911_(absorb); if (old == null) DAMAGE.remove(); else DAMAGE.set(old); }
    }
    /** Punch for non-player attackers: same flat damage and launch as the player punch. */
    public static boolean sorcererPunch(LivingEntity p, LivingEntity t, Vec3 l) { return sorcererPunch(p, t, l, 20.0F); }
    /**
     * Skips the canHit check; acts only server-side and when both entities share a level.
     */
    public static boolean sorcererPunch(LivingEntity p, LivingEntity t, Vec3 l, float amount) {
        if (p.m_9236_().f_46443_ || !t.m_6084_() || p.m_9236_() != t.m_9236_() || !flatHit(p, t, amount)) return false;
        // Has no player-to-target fallback, so a vertical direction launches along +Z.
        if (t.m_6084_()) { Vec3 h = new Vec3(l.f_82479_, 0, l.f_82481_).m_82541_(); if (h.m_82556_() < .01) h = new Vec3(0, 0, 1); t.m_20256_(h.m_82490_(2).m_82520_(0, .2, 0));
            t.f_19812_ = true; t.f_19864_ = true; LAUNCHES.removeIf(a -> a.mob == t); LAUNCHES.add(new Launch(t, t.m_20182_(), h, nowEntity(p) + 30L));
            // Only SorcererHead attackers stun, for 10 ticks, and never against ravagers.
            if (p instanceof SorcererHead && !(t instanceof Ravager)) CombatStun.apply(t, 10); }
        return true;
    }
    /**
     * LOWEST priority runs it after other handlers, and it replaces the amount with
     * SorcererHead.protectedDamage of the flat amount; zero amounts and other sources stay
     * untouched.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void flat(LivingDamageEvent e) { Flat d = DAMAGE.get(); if (d != null && d.mob == e.getEntity() && d.source == e.getSource() && e.getAmount() > 0) e.setAmount(SorcererHead.protectedDamage(e.getEntity(), e.getSource(), d.amount)); }
    /**
     * Particles and sound only; the evolved version uses a different burst, more particles and a
     * louder sound.
     */
    private static void explosion(ServerPlayer p, LivingEntity t, boolean evolved) { Vec3 c = t.m_20191_().m_82399_(); p.m_284548_().m_8767_(evolved ? ParticleTypes.f_123812_ : ParticleTypes.f_123813_, c.f_82479_, c.f_82480_, c.f_82481_, 1, 0, 0, 0, 0); p.m_284548_().m_8767_(ParticleTypes.f_123815_, c.f_82479_, c.f_82480_, c.f_82481_, evolved ? 45 : 20, .5, .5, .5, .2); p.m_9236_().m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, evolved ? 1f : .7f, 1.3f); }
    @SubscribeEvent
    public static void server(TickEvent.ServerTickEvent e) { if (e.phase != TickEvent.Phase.END) return;
        // A follow-up is dropped if the player died, stopped being evolved or changed level, or
        // the mob was removed. Otherwise it waits until its time, then blasts and deals 5 damage
        // if the mob is alive.
        FOLLOW.removeIf(f -> { if (!f.player.m_6084_() || !GirlAbility.evolved(f.player) || f.player.m_9236_() != f.mob.m_9236_() || f.mob.m_213877_()) return true; if (now(f.player) < f.at) return false; explosion(f.player, f.mob, true); if (f.mob.m_6084_()) hit(f.player, f.mob, 5.0F); return true; });
        // A launch stops once the mob has moved 9.5 blocks along its direction or hits a wall;
        // horizontal velocity is zeroed and vertical velocity kept. For example, from x=0 moving
        // +X, x=10 stops it.
        LAUNCHES.removeIf(a -> { if (a.mob.m_213877_() || !a.mob.m_6084_() || nowEntity(a.mob) >= a.end) return true; var offset = a.mob.m_20182_().m_82546_(a.start); double travel = offset.m_82526_(a.direction); if (!(travel >= 9.5) && !a.mob.f_19862_) return false; Vec3 v = a.mob.m_20184_(); a.mob.m_20334_(0, v.f_82480_, 0); a.mob.f_19864_ = true; return true; }); }
    /**
     * Uses the entity's own level time, the same clock the launch end times are measured on.
     */
    private static long nowEntity(Entity e) { return e.m_9236_().m_46467_(); }
}
