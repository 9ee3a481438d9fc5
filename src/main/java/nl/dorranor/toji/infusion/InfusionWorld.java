/*
 * Runs timed server-side effects as jobs in one shared static list, and advances each job once per
 * server tick. Each factory (rune, zone, missile, echo, ritual) captures what it needs, usually
 * the caster's UUID and dimension. It then appends an anonymous job whose tick returns true when
 * the job is finished, and the tick handler removes it. Most jobs look up their caster by UUID on
 * every tick and end early when the caster is gone or elsewhere. arc is the exception: it draws at
 * once and adds no job. The list is emptied when the server stops.
 */
package nl.dorranor.toji.infusion;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Server-side world processes: runes, damage zones, homing missiles, delayed echoes and ritual effects. */
@Mod.EventBusSubscriber(modid = "tojisurvival")
public final class InfusionWorld {
    /**
     * Returning true means the job is finished and is removed; returning false keeps it for the
     * next tick.
     */
    interface Job { boolean tick(MinecraftServer server); }

    /**
     * Holds pending jobs in the order they were added; nothing in this class synchronizes access
     * to it.
     */
    private static final List<Job> JOBS = new ArrayList<>();

    static void add(Job job) { JOBS.add(job); }
    private InfusionWorld() { }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Jobs run only in the END phase, so each job advances once per server tick.
        if (event.phase != TickEvent.Phase.END || JOBS.isEmpty()) return;
        // The index advances only when a job stays, because removing at i shifts the next job into
        // i. Size is re-read on each pass, so jobs appended during the loop are ticked in the same
        // pass.
        for (int i = 0; i < JOBS.size();) {
            boolean done;
            // A job that throws is logged and dropped, so it cannot fail again every tick or stop
            // the jobs after it.
            try { done = JOBS.get(i).tick(event.getServer()); }
            catch (RuntimeException error) { done = true; LogUtils.getLogger().warn("Infusion effect stopped", error); }
            if (done) JOBS.remove(i); else i++;
        }
    }

    /**
     * Emptied on shutdown so that jobs holding players, entities and levels of a stopped server
     * are not ticked by a later server in the same process.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { JOBS.clear(); }

    /**
     * Counts pending jobs, including ones that will finish on their next tick.
     */
    public static int active() { return JOBS.size(); }
    static void clear() { JOBS.clear(); }

    /**
     * Resolves a UUID to a player through the server on every tick, so jobs never hold the caster
     * object itself; callers treat null as the caster being gone.
     */
    private static ServerPlayer player(MinecraftServer server, UUID id) {
        return server.m_6846_().m_11259_(id);
    }

    /**
     * Draws a turning ring at the given point for delay ticks, then calls InfusionProcs.erupt
     * there once, on the delay-th tick. With delay 20, ticks 1 to 19 only draw; a delay of 0 or 1
     * erupts on the first tick. If the caster leaves or changes dimension, the job is cancelled
     * without an eruption.
     */
    static void rune(ServerPlayer owner, Vec3 at, int delay) {
        UUID id = owner.m_20148_();
        ResourceKey<Level> dim = owner.m_9236_().m_46472_();
        DustParticleOptions ring = InfusionProcs.dust(InfusionType.ENDER_GUARDIAN);
        JOBS.add(new Job() {
            int age;
            @Override public boolean tick(MinecraftServer server) {
                ServerPlayer caster = player(server, id);
                if (caster == null || caster.m_9236_().m_46472_() != dim) return true;
                ServerLevel level = caster.m_284548_();
                double r = 1.6;
                for (int i = 0; i < 10; i++) {
                    // age * 10 * 2π/10 is a whole number of turns, so the angle reduces to i * 36°
                    // plus age * 0.2 rad. That gives ten evenly spaced points turning 0.2 rad per
                    // tick; age 5 with i 0 gives 1.0 rad.
                    double a = (age * 10 + i) * Math.PI * 2 / 10 + age * .2;
                    level.m_8767_(ring, at.f_82479_ + Math.cos(a) * r, at.f_82480_ + .08, at.f_82481_ + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
                level.m_8767_(ParticleTypes.f_123760_, at.f_82479_, at.f_82480_ + .2, at.f_82481_, 3, .4, .05, .4, .2);
                if (++age < delay) return false;
                InfusionProcs.erupt(caster, at);
                return true;
            }
        });
    }

    /**
     * Keeps a disc of the given radius alive for a set number of ticks and damages every living
     * entity that InfusionDamage.around finds in it once per 20 ticks. The post-increment in the
     * end check gives exactly that many live ticks. With ticks 60, hits land at ages 20, 40 and
     * 60, three in all.
     */
    static void zone(ServerPlayer owner, Vec3 at, double radius, int ticks, float perSecond,
                     String damageType, InfusionType look) {
        UUID id = owner.m_20148_();
        ResourceKey<Level> dim = owner.m_9236_().m_46472_();
        DustParticleOptions glow = InfusionProcs.dust(look);
        JOBS.add(new Job() {
            int age;
            @Override public boolean tick(MinecraftServer server) {
                ServerPlayer caster = player(server, id);
                if (caster == null || caster.m_9236_().m_46472_() != dim || age++ >= ticks) return true;
                ServerLevel level = caster.m_284548_();
                for (int i = 0; i < 4; i++) {
                    // Angle and distance are both uniform, so the four particles cluster toward
                    // the centre rather than spreading evenly over the area. Every third tick, the
                    // first particle uses a different type.
                    double a = level.f_46441_.m_188500_() * Math.PI * 2, d = level.f_46441_.m_188500_() * radius;
                    level.m_8767_(i == 0 && age % 3 == 0 ? ParticleTypes.f_123756_ : glow,
                        at.f_82479_ + Math.cos(a) * d, at.f_82480_ + .05, at.f_82481_ + Math.sin(a) * d, 1, 0, 0, 0, 0);
                }
                if (age % 20 == 0) {
                    for (LivingEntity e : InfusionDamage.around(caster, at, radius, null)) {
                        // Heat-resistant targets take half damage: a perSecond of 4 lands as 2.
                        float amount = InfusionDamage.heatResistant(e) ? perSecond * .5F : perSecond;
                        InfusionDamage.deal(e, damageType, caster, amount);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Launches one homing projectile from beside the caster's eyes after delay ticks, steers it
     * toward its target, and on contact deals 2 damage plus a 40-tick effect. index sets the
     * launch side, height and sideways drift, so missiles with different indexes fan out. The
     * missile retargets if its aim is lost and fizzles after 60 flight ticks without a hit.
     */
    static void missile(ServerPlayer owner, LivingEntity target, int delay, int index) {
        UUID id = owner.m_20148_();
        ResourceKey<Level> dim = owner.m_9236_().m_46472_();
        DustParticleOptions red = new DustParticleOptions(new Vector3f(.91F, .23F, .23F), 1);
        JOBS.add(new Job() {
            int age;
            LivingEntity aim = target;
            Vec3 pos, vel;

            @Override public boolean tick(MinecraftServer server) {
                ServerPlayer caster = player(server, id);
                if (caster == null || caster.m_9236_().m_46472_() != dim) return true;
                ServerLevel level = caster.m_284548_();
                // Counts out the wait; the first active tick has age delay + 1, which the lifetime
                // check below measures from.
                if (age++ < delay) return false;
                if (pos == null) {
                    // The side axis is the look direction crossed with up. Looking straight up or
                    // down makes that product near zero, so a fixed x axis is used instead of
                    // normalizing a zero vector.
                    Vec3 cross = caster.m_20154_().m_82537_(new Vec3(0, 1, 0));
                    Vec3 side = cross.m_82556_() < .0001 ? new Vec3(1, 0, 0) : cross.m_82541_();
                    // Index 1 starts on the opposite side from the others, and each index starts
                    // 0.15 higher, so index 2 sits 0.6 above the eye point.
                    pos = caster.m_146892_().m_82549_(side.m_82490_(index == 1 ? -.6 : .6))
                        .m_82520_(0, .3 + index * .15, 0);
                    // Launch velocity rises 0.55, pulls back 0.25 against the look direction and
                    // drifts sideways by (index - 1) * 0.25, so index 1 has no sideways drift.
                    vel = new Vec3(0, .55, 0).m_82549_(caster.m_20154_().m_82490_(-.25))
                        .m_82549_(side.m_82490_((index - 1) * .25));
                    level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11932_, SoundSource.PLAYERS, .7F, 1.4F);
                }
                // Retargeting runs before the null check, so a lost target is replaced by the
                // nearest locked entity when one exists.
                if (aim == null || !aim.m_6084_()) aim = retarget(caster, pos);
                // An age above delay + 60 means 60 movement ticks have passed.
                if (aim == null || age > delay + 60) {
                    level.m_8767_(ParticleTypes.f_123762_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 6, .1, .1, .1, .02);
                    return true;
                }
                Vec3 goal = aim.m_20182_().m_82520_(0, aim.m_20206_() * .6, 0);
                Vec3 want = goal.m_82546_(pos).m_82541_().m_82490_(.95);
                // Blends 72% of the old velocity with 28% of a 0.95-long vector toward the goal,
                // then caps speed at 0.95. Starting from rest on a straight chase, speed goes
                // 0.266, then 0.458, approaching 0.95.
                vel = vel.m_82490_(.72).m_82549_(want.m_82490_(.28));
                if (vel.m_82553_() > .95) vel = vel.m_82541_().m_82490_(.95);
                Vec3 next = pos.m_82549_(vel);
                // Trail samples sit at 0, 1/3 and 2/3 of this tick's step, filling the gap between
                // positions.
                for (int i = 0; i < 3; i++) {
                    Vec3 q = pos.m_82549_(vel.m_82490_(i / 3.0));
                    level.m_8767_(ParticleTypes.f_123762_, q.f_82479_, q.f_82480_, q.f_82481_, 1, 0, 0, 0, 0);
                    level.m_8767_(red, q.f_82479_, q.f_82480_, q.f_82481_, 1, 0, 0, 0, 0);
                }
                pos = next;
                // The hit test uses the new position: within 0.9 of the aim point at 60% of the
                // target's height, or inside its box grown by 0.3 on each side.
                if (pos.m_82554_(goal) < .9 || aim.m_20191_().m_82400_(.3).m_82390_(pos)) {
                    InfusionDamage.deal(aim, "infusion_missile", caster, 2F);
                    aim.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 40, 0, false, true, true), caster);
                    level.m_8767_(ParticleTypes.f_123813_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0);
                    level.m_8767_(ParticleTypes.f_123762_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 10, .2, .2, .2, .03);
                    level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, .35F, 1.7F);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Picks the nearest living entity within 16 blocks of the given point on each axis that has
     * TARGET_LOCK and a TojiLockBy UUID equal to the caster's. Missiles therefore chase only
     * entities this caster has marked. Starting at 256 excludes candidates whose measured distance
     * is not below it; ties keep the first entity found, and null is returned when none qualify.
     */
    private static LivingEntity retarget(ServerPlayer caster, Vec3 from) {
        LivingEntity best = null;
        double bestDist = 256;
        for (LivingEntity e : caster.m_284548_().m_6443_(LivingEntity.class,
                new AABB(from, from).m_82400_(16), candidate -> candidate.m_6084_()
                    && candidate.m_21023_(Infusions.TARGET_LOCK.get())
                    && candidate.getPersistentData().m_128403_("TojiLockBy")
                    && candidate.getPersistentData().m_128342_("TojiLockBy").equals(caster.m_20148_()))) {
            double d = e.m_20238_(from);
            if (d < bestDist) { bestDist = d; best = e; }
        }
        return best;
    }

    /**
     * Deals the given amount to the target once, on the delay-th tick, with a burst at 55% of its
     * height. Unlike the other jobs, it holds the target entity itself and compares levels rather
     * than a stored dimension. A dead target, a missing caster, or the two being in different
     * levels cancels it with no damage.
     */
    static void echo(ServerPlayer owner, LivingEntity target, int delay, float amount) {
        UUID id = owner.m_20148_();
        DustParticleOptions mint = InfusionProcs.dust(InfusionType.MALEDICTUS);
        JOBS.add(new Job() {
            int age;
            @Override public boolean tick(MinecraftServer server) {
                ServerPlayer caster = player(server, id);
                if (caster == null || !target.m_6084_() || target.m_9236_() != caster.m_9236_()) return true;
                if (++age < delay) return false;
                ServerLevel level = caster.m_284548_();
                Vec3 at = target.m_20182_().m_82520_(0, target.m_20206_() * .55, 0);
                InfusionDamage.deal(target, "infusion_phantom", caster, amount);
                level.m_8767_(ParticleTypes.f_123766_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
                level.m_8767_(mint, at.f_82479_, at.f_82480_, at.f_82481_, 16, .45, .3, .45, 0);
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12317_, SoundSource.PLAYERS, .6F, 1.6F);
                return true;
            }
        });
    }

    /**
     * Draws a jagged line between the two points at once, adding no job. There are four steps per
     * unit of distance, with a minimum of four: distance 2.3 gives 9 steps, distance 0.5 gives 4.
     * Interior points get Gaussian jitter of scale 0.15 per axis, the last point lands exactly on
     * the end, and each segment draws particles at its start and midpoint.
     */
    static void arc(ServerLevel level, Vec3 from, Vec3 to) {
        DustParticleOptions cyan = new DustParticleOptions(new Vector3f(.39F, .76F, .79F), .9F);
        int steps = (int) Math.max(4, from.m_82554_(to) * 4);
        Vec3 prev = from;
        for (int i = 1; i <= steps; i++) {
            double t = i / (double) steps;
            Vec3 base = from.m_165921_(to, t);
            Vec3 jitter = i == steps ? Vec3.f_82478_ : new Vec3(level.f_46441_.m_188583_() * .15,
                level.f_46441_.m_188583_() * .15, level.f_46441_.m_188583_() * .15);
            Vec3 point = base.m_82549_(jitter);
            for (int k = 0; k < 2; k++) {
                Vec3 q = prev.m_165921_(point, k / 2.0);
                level.m_8767_(ParticleTypes.f_175830_, q.f_82479_, q.f_82480_, q.f_82481_, 1, 0, 0, 0, 0);
                level.m_8767_(cyan, q.f_82479_, q.f_82480_, q.f_82481_, 1, 0, 0, 0, 0);
            }
            prev = point;
        }
    }

    /**
     * Plays a 40-tick spiral above the table, then a burst and a sound on the last tick. It looks
     * the level up by dimension on each tick instead of following a player, so it needs no caster
     * and ends early only if that level is gone.
     */
    static void ritual(ServerLevel level, BlockPos table, InfusionType type, ItemStack result) {
        DustParticleOptions color = InfusionProcs.dust(type);
        Vec3 center = Vec3.m_82539_(table).m_82520_(0, 1.15, 0);
        var dim = level.m_46472_();
        JOBS.add(new Job() {
            int age;
            @Override public boolean tick(MinecraftServer server) {
                ServerLevel world = server.m_129880_(dim);
                // The post-increment gives ages 1 to 40, so h rises from 0.025 to 1.0. The age ==
                // 40 branch runs once, and the next call ends the job.
                if (world == null || age++ >= 40) return true;
                double h = age / 40.0;
                for (int i = 0; i < 6; i++) {
                    // Six points 60° apart circle at radius 0.55, turning 0.45 rad per tick while
                    // climbing from 0.2 below the centre to 1.0 above it.
                    double a = age * .45 + i * Math.PI / 3;
                    world.m_8767_(color, center.f_82479_ + Math.cos(a) * .55, center.f_82480_ - .2 + h * 1.2,
                        center.f_82481_ + Math.sin(a) * .55, 1, 0, 0, 0, 0);
                }
                world.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_ + h * .8, center.f_82481_, 1, .05, .05, .05, .01);
                if (age == 40) {
                    world.m_8767_(color, center.f_82479_, center.f_82480_ + .6, center.f_82481_, 50, .5, .5, .5, 0);
                    world.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + .6, center.f_82481_, 1, 0, 0, 0, 0);
                    world.m_5594_(null, table, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.2F, .6F);
                }
                return false;
            }
        });
    }
}
