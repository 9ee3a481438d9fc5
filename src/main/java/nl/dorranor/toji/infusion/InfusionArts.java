/*
 * Server-side logic for the infusion arts. cast picks one art per infusion type. Each art works
 * out its target points from the caster's aim and sends one packet with those points and the
 * cast's seed to the caster and everyone tracking them. It then plays its opening sounds and
 * registers an anonymous Art job with InfusionWorld. Art.tick finds the caster again by UUID on
 * every call and hands step a rising age counter, so each art times its damage, particles and
 * sounds by age. aim, ground, flat and around hold the shared geometry, and the static LASER_BEAMS
 * map lets overlapping laser casts share one speed modifier.
 */
package nl.dorranor.toji.infusion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.kit.SpearItem;
import nl.dorranor.toji.network.TojiNetwork;
import nl.dorranor.toji.progression.GuideFlags;
import nl.dorranor.toji.visuals.geometry.InfusionArtGeometry;

public final class InfusionArts {
    /**
     * Fixed UUID of the speed modifier the laser adds, so a recast can see it is already present
     * and stop can remove exactly that modifier.
     */
    static final UUID LASER_SLOW = UUID.fromString("7b3e6c40-1106-4a32-9c33-7c9f2a32c7f3");
    // The newest running beam of each caster, which alone removes the shared slow when it stops.
    private static final Map<UUID, Art> LASER_BEAMS = new HashMap<>();
    /**
     * Reach in blocks that the gravity well, lava bombs, portals and halberds pass to aim.
     */
    static final double RANGE = 20.0;

    /**
     * Holds only static members and is never instantiated.
     */
    private InfusionArts() {}

    // Picks a point to aim at: an enemy directly ahead within the given range, else the spot the
    // caster is looking at (clipped against the world).
    record Aim(Vec3 point, Vec3 ground, LivingEntity entity) {}

    /**
     * Traces the look ray out to range. On a block hit, the end is pulled back 0.3 blocks along
     * the look so the point sits in front of the face. The entity search then runs only up to that
     * end, so mobs behind a wall are ignored. Its box is the ray's bounds grown by one block, and
     * the filter combines the entity's own check with InfusionDamage.secondary. A hit counts only
     * when CombatTargets.root of it is a LivingEntity.
     */
    static Aim aim(ServerPlayer p, double range) {
        ServerLevel level = p.m_284548_();
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20154_();
        Vec3 end = eye.m_82549_(look.m_82490_(range));
        BlockHitResult block = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_().m_82546_(look.m_82490_(0.3));
        EntityHitResult ent = ProjectileUtil.m_37304_(level, p, eye, end, new AABB(eye, end).m_82400_(1.0),
            e -> e.m_6087_() && InfusionDamage.secondary(p, e));
        // For a living target, point is its position raised by half its m_20206_ value. Ground is
        // searched from half a block above its position, so the ground point lies beneath the
        // target.
        if (ent != null && CombatTargets.root(ent.m_82443_()) instanceof LivingEntity living)
            return new Aim(living.m_20182_().m_82520_(0, living.m_20206_() * 0.5, 0), ground(level, living.m_20182_().m_82520_(0, 0.5, 0), p), living);
        // With no target, both points come from the clipped end, which is either just before a
        // block face or empty air at full range.
        return new Aim(end, ground(level, end, p), null);
    }

    /**
     * Casts a ray from 0.6 above the point to 10 below it and returns the first block hit. If
     * nothing lies within that span, the point comes back unchanged, so over a drop deeper than
     * ten blocks the art stays in mid-air. The 0.6 head start lets a point lying just under a
     * surface still land on top of it.
     */
    static Vec3 ground(Level level, Vec3 at, ServerPlayer p) {
        BlockHitResult hit = level.m_45547_(new ClipContext(at.m_82520_(0, 0.6, 0), at.m_82520_(0, -10, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : at;
    }

    /**
     * Horizontal unit direction of the look.
     */
    static Vec3 flat(ServerPlayer p) {
        Vec3 look = p.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking almost straight up or down leaves a near-zero horizontal part that cannot be
        // normalised, so the direction is rebuilt from yaw alone. Yaw 0 gives (0, 0, 1) and yaw 90
        // gives (-1, 0, 0).
        if (flat.m_82556_() < 1.0E-4) {
            double yaw = Math.toRadians(p.m_146908_());
            flat = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        }
        return flat.m_82541_();
    }

    /**
     * Point on a horizontal circle around c, where angle 0 lies along +x and π/2 along +z. The
     * height stays that of c, so callers pass the result through ground.
     */
    private static Vec3 around(Vec3 c, double radius, double angle) {
        return c.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
    }

    /**
     * One packet per cast carries the type index, caster id, origin, target, point list, soul flag
     * and seed. It goes to the caster and every player tracking them. The seed is the same one the
     * server used to rotate the art's layout.
     */
    private static void send(ServerPlayer p, InfusionType type, Vec3 origin, Vec3 target, List<Vec3> points, boolean soul, long seed) {
        TojiNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p),
            new InfusionArtPacket(type.index(), p.m_19879_(), origin, target, points, soul, seed));
    }

    /**
     * The null first argument means no player is left out; everyone in range hears it in the
     * PLAYERS category.
     */
    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS, volume, pitch);
    }

    // Server-side half of an infusion art, ticked by InfusionWorld until step reports it is done
    // or the caster is gone, dead or in another dimension.
    private abstract static class Art implements InfusionWorld.Job {
        /**
         * Caster UUID. The job finds the player again from it on every tick instead of holding the
         * entity.
         */
        final UUID id;
        /**
         * Dimension at cast time. Being found in any other dimension ends the job.
         */
        final ResourceKey<Level> dim;
        /**
         * Passed to step before it is incremented, so the first step sees 0, the next 1, and so
         * on.
         */
        int age;

        Art(ServerPlayer p) {
            this.id = p.m_20148_();
            this.dim = p.m_9236_().m_46472_();
        }

        /**
         * Returning true tells InfusionWorld the job is finished. stop runs on both ending paths,
         * with p null when the caster is no longer on the server, so overrides must cope with
         * null.
         */
        @Override
        public final boolean tick(MinecraftServer server) {
            ServerPlayer p = server.m_6846_().m_11259_(this.id);
            if (p == null || p.m_9236_().m_46472_() != this.dim || !p.m_6084_()) {
                this.stop(p);
                return true;
            }
            ServerLevel level = p.m_284548_();
            boolean done = this.step(p, level, this.age++);
            if (done) this.stop(p);
            return done;
        }

        /** @return true when the attack has nothing left to do. */
        abstract boolean step(ServerPlayer p, ServerLevel level, int age);

        /**
         * Does nothing by default; only the laser overrides it.
         */
        void stop(ServerPlayer p) {}
    }

    // ----------------------------------------------------------------------- dispatch

    /** Server entry point: casts the art belonging to the given infusion. */
    public static void cast(ServerPlayer p, InfusionType type, ItemStack weapon) {
        // The guide flag is granted on every cast, before the art itself runs.
        GuideFlags.grant(p, "infusion_art");
        // One random long per cast. Several arts use its low ten bits to rotate their ring
        // layouts, and send passes it on.
        long seed = p.m_217043_().m_188505_();
        // weapon matters only to the IGNIS flame line, which uses it to find a thrown spear.
        switch (type) {
            case ENDER_GUARDIAN -> gravityWell(p, seed);
            case NETHERITE_MONSTROSITY -> lavaBombs(p, seed);
            case IGNIS -> flameLine(p, weapon, seed);
            case THE_HARBINGER -> laser(p, seed);
            case THE_LEVIATHAN -> portals(p, seed);
            case ANCIENT_REMNANT -> earthquake(p, seed);
            case MALEDICTUS -> halberds(p, seed);
            case SCYLLA -> stormSpear(p, seed);
        }
    }

    // ------------------------------------------------------------------ ENDER GUARDIAN

    /** Gravity well pulling for three seconds, then a void burst. */
    static void gravityWell(ServerPlayer p, long seed) {
        // The well sits on the ground under the aimed point or under the aimed entity, so it
        // always centres on a floor when one exists.
        Vec3 center = aim(p, RANGE).ground();
        send(p, InfusionType.ENDER_GUARDIAN, center, center, List.of(), false, seed);
        ServerLevel level = p.m_284548_();
        sound(level, center, SoundEvents.f_11736_, 1.0F, 0.55F);
        sound(level, center, SoundEvents.f_12288_, 0.4F, 1.6F);

        // Pulls while age is below 60, then collapses at age 60 and ends the job.
        InfusionWorld.add(new Art(p) {
            @Override
            boolean step(ServerPlayer p, ServerLevel level, int age) {
                if (age < 60) {
                    // Entities within 6 blocks are pulled on every second tick. Bosses are never
                    // moved. Instead they get a 30-tick effect at amplifier 1 once every 20 ticks,
                    // at ages 0, 20 and 40.
                    if (age % 2 == 0) for (LivingEntity e : InfusionDamage.around(p, center, 6.0, null)) {
                        if (InfusionDamage.boss(e)) {
                            if (age % 20 == 0) e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30, 1, false, true, true), p);
                            continue;
                        }
                        // Horizontal offset from the entity to the centre; height plays no part in
                        // the pull.
                        Vec3 dir = new Vec3(center.f_82479_ - e.m_20185_(), 0, center.f_82481_ - e.m_20189_());
                        double dist = dir.m_82553_();
                        // Inside 0.7 blocks nothing moves, so entities settle near the centre
                        // instead of stepping back and forth across it.
                        if (dist < 0.7) continue;
                        // The step is at most 0.32 blocks and never more than dist minus 0.6, so
                        // an entity stops 0.6 short of the centre. At dist 0.8 the step is 0.2,
                        // leaving it 0.6 away.
                        Vec3 step = dir.m_82541_().m_82490_(Math.min(0.32, dist - 0.6));
                        // The move happens only when the level's check on the bounding box shifted
                        // by step passes. Only x and z change.
                        if (level.m_45756_(e, e.m_20191_().m_82383_(step)))
                            e.m_6021_(e.m_20185_() + step.f_82479_, e.m_20186_(), e.m_20189_() + step.f_82481_);
                    }
                    // Swirl: a ring of portal particles shrinking into the centre.
                    if (age % 3 == 0) for (int i = 0; i < 6; i++) {
                        // Six particles 60 degrees apart turn 0.2 radians per tick. Their radius
                        // shrinks over each 30-tick cycle and then resets: age 0 gives 6.0, age 27
                        // gives 6 − 27/5 = 0.6, and age 30 is back at 6.0.
                        double a = age * 0.2 + i * Math.PI / 3;
                        double r = 6.0 - (age % 30) / 5.0;
                        level.m_8767_(ParticleTypes.f_123789_, center.f_82479_ + Math.cos(a) * r, center.f_82480_ + 0.2, center.f_82481_ + Math.sin(a) * r, 1, 0, 0.05, 0, 0);
                    }
                    // Plays at ages 10, 30 and 50.
                    if (age % 20 == 10) sound(level, center, SoundEvents.f_276532_, 0.8F, 0.5F);
                    return false;
                }
                // Collapse: everything still in the well takes the void hit.
                for (LivingEntity e : InfusionDamage.around(p, center, 4.0, null))
                    InfusionDamage.deal(e, "infusion_void", p, 10.0F);
                Vec3 mid = center.m_82520_(0, 1, 0);
                InfusionProcs.burst(level, mid, InfusionProcs.dust(InfusionType.ENDER_GUARDIAN), 60, 1.6, 0.3);
                InfusionProcs.burst(level, mid, ParticleTypes.f_123789_, 50, 1.2, 0.8);
                level.m_8767_(ParticleTypes.f_123747_, mid.f_82479_, mid.f_82480_, mid.f_82481_, 1, 0, 0, 0, 0);
                sound(level, center, SoundEvents.f_11897_, 1.2F, 0.5F);
                sound(level, center, SoundEvents.f_12377_.m_203334_(), 1.0F, 0.7F);
                return true;
            }
        });
    }

    // -------------------------------------------------------------- NETHERITE MONSTROSITY

    /** Three lava bombs land and detonate in sequence. */
    static void lavaBombs(ServerPlayer p, long seed) {
        ServerLevel level = p.m_284548_();
        Vec3 target = aim(p, RANGE).ground();
        // Maps the seed's low ten bits onto a full turn. For example, 512 gives 512/1023 · 2π ≈
        // 3.14 radians. Portals, halberds and stormSpear use the same formula.
        double turn = (seed & 0x3ffL) / 1023.0 * Math.PI * 2;
        ArrayList<Vec3> landings = new ArrayList<>();
        landings.add(target);
        // The first bomb lands on the target. The other two land 1.9 blocks out at 120 and 240
        // degrees past turn. Lifting them a block before ground lets a landing find the top of a
        // rise up to about 1.6 blocks higher.
        for (int i = 1; i < 3; i++) landings.add(ground(level, around(target, 1.9, turn + i * Math.PI * 2 / 3).m_82520_(0, 1, 0), p));
        // Throw origin: 0.35 below the eye and half a block ahead horizontally.
        Vec3 hand = p.m_146892_().m_82520_(0, -0.35, 0).m_82549_(flat(p).m_82490_(0.5));
        send(p, InfusionType.NETHERITE_MONSTROSITY, hand, target, landings, false, seed);
        sound(level, hand, SoundEvents.f_11705_, 1.0F, 0.6F);

        InfusionWorld.add(new Art(p) {
            @Override
            boolean step(ServerPlayer p, ServerLevel level, int age) {
                // Bomb i plays its throw sound at age 4i and lands at age 16 + 4i, giving landings
                // at 16, 20 and 24. Bomb 0 skips the throw sound because cast already played it.
                for (int i = 0; i < 3; i++) {
                    int land = 16 + i * 4;
                    if (age == i * 4 && i > 0) sound(level, hand, SoundEvents.f_11705_, 0.8F, 0.7F);
                    if (age == land) {
                        Vec3 at = landings.get(i);
                        // 8 heat damage within 2.5 blocks, halved to 4 for heat-resistant targets.
                        // The landing is then handed to InfusionWorld.zone for a lingering heat
                        // area.
                        for (LivingEntity e : InfusionDamage.around(p, at, 2.5, null))
                            InfusionDamage.deal(e, "infusion_heat", p, InfusionDamage.heatResistant(e) ? 4.0F : 8.0F);
                        InfusionWorld.zone(p, at, 1.6, 60, 2.0F, "infusion_heat", InfusionType.NETHERITE_MONSTROSITY);
                        InfusionProcs.burst(level, at.m_82520_(0, 0.5, 0), ParticleTypes.f_123756_, 16, 0.7, 0.5);
                        InfusionProcs.burst(level, at.m_82520_(0, 0.4, 0), ParticleTypes.f_123744_, 30, 1.0, 0.4);
                        level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 1, 0, 0, 0, 0);
                        sound(level, at, SoundEvents.f_11913_, 0.7F, 1.25F);
                        sound(level, at, SoundEvents.f_12032_, 1.0F, 0.7F);
                    }
                }
                // The last bomb lands at age 24, so the job ends on that same step.
                return age >= 24;
            }
        });
    }

    // ------------------------------------------------------------------------------- IGNIS

    /** Five flame points on the ground that erupt after a short warning. */
    static void flameLine(ServerPlayer p, ItemStack weapon, long seed) {
        ServerLevel level = p.m_284548_();
        // Whether the caster has the Infusions.SOUL_PHASE effect. It switches the particles and
        // raises the damage from 7 to 10.
        boolean soul = p.m_21023_(Infusions.SOUL_PHASE.get());
        // With the spear in flight the flames ring it; otherwise they run in a line ahead.
        ArrayList<Vec3> points = new ArrayList<>();
        Vec3 spear = flyingSpear(p, weapon);
        // Five points 72 degrees apart on a 2.2-block circle around the ground under the spear. No
        // seed rotation is applied, so this ring is always laid out the same way.
        if (spear != null) {
            Vec3 c = ground(level, spear, p);
            for (int i = 0; i < 5; i++)
                points.add(ground(level, around(c, 2.2, i * Math.PI * 2 / 5).m_82520_(0, 1, 0), p));
        } else {
            // The line points fall 2, 4, 6, 8 and 10 blocks ahead, each lifted 1.2 before being
            // grounded.
            Vec3 dir = flat(p);
            for (int i = 0; i < 5; i++)
                points.add(ground(level, p.m_20182_().m_82549_(dir.m_82490_(2 + 2 * i)).m_82520_(0, 1.2, 0), p));
        }
        // The packet's target is the last point: the far end of the line, or the fifth ring point.
        send(p, InfusionType.IGNIS, p.m_20182_(), points.get(points.size() - 1), points, soul, seed);
        sound(level, p.m_20182_(), SoundEvents.f_11874_, 1.0F, 0.7F);

        InfusionWorld.add(new Art(p) {
            // Neighbouring points are 2 blocks apart but each hits 1.4 blocks around itself, so
            // the circles overlap. This set keeps an entity from being hit by more than one
            // eruption.
            final Set<UUID> hit = new HashSet<>();

            @Override
            boolean step(ServerPlayer p, ServerLevel level, int age) {
                // Warning phase: particles at ages 0, 3, 6 and 9 with no damage.
                if (age < 12) {
                    if (age % 3 == 0) for (Vec3 at : points)
                        level.m_8767_(soul ? ParticleTypes.f_123745_ : ParticleTypes.f_175834_, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, 2, 0.35, 0, 0.35, 0);
                    return false;
                }
                // Everything erupts at once at age 12. Each newly hit entity takes damage and then
                // InfusionProcs.brand.
                if (age == 12) for (Vec3 at : points)
                    for (LivingEntity e : InfusionDamage.around(p, at, 1.4, null)) {
                        if (!hit.add(e.m_20148_())) continue;
                        InfusionDamage.deal(e, "infusion_flame", p, soul ? 10.0F : 7.0F);
                        InfusionProcs.brand(p, e);
                    }
                if (age == 12) for (Vec3 at : points) {
                    InfusionProcs.burst(level, at.m_82520_(0, 1.2, 0), soul ? ParticleTypes.f_123745_ : ParticleTypes.f_123744_, 24, 0.3, 0.9);
                    sound(level, at, SoundEvents.f_11705_, 0.7F, 0.8F);
                }
                // Nothing happens after age 12; the job simply ends at 24.
                return age >= 24;
            }
        });
    }

    /** Position of the spear while it is in flight, or null when it is not flying or can't be found. */
    static Vec3 flyingSpear(ServerPlayer p, ItemStack weapon) {
        // Looks up, in the caster's level, the entity whose UUID the stack's tag holds under
        // SpearFlight.
        if (!SpearItem.flying(weapon)) return null;
        Entity entity = p.m_284548_().m_8791_(weapon.m_41783_().m_128342_("SpearFlight"));
        return entity == null ? null : entity.m_20182_();
    }

    // ------------------------------------------------------------------- THE HARBINGER

    /** A piercing beam from the eye for up to 30 ticks while the Harbinger infusion stays held. */
    static void laser(ServerPlayer p, long seed) {
        ServerLevel level = p.m_284548_();
        Vec3 origin = p.m_146892_();
        // The client receives the unclipped end at LASER_RANGE. The server clips the beam afresh
        // with beamEnd on every damage pulse.
        send(p, InfusionType.THE_HARBINGER, origin, p.m_146892_().m_82549_(p.m_20154_().m_82490_(InfusionArtGeometry.LASER_RANGE)), List.of(), false, seed);

        // Slow the caster while the beam is held.
        AttributeInstance speed = p.m_21051_(Attributes.f_22279_);
        // Adds the modifier only when it is absent, so a recast during a running beam never adds
        // the same UUID twice. MULTIPLY_TOTAL with -0.4 leaves the caster at 60% speed.
        if (speed != null && speed.m_22111_(LASER_SLOW) == null)
            speed.m_22118_(new AttributeModifier(LASER_SLOW, "Overcharge Laser", -0.4, AttributeModifier.Operation.MULTIPLY_TOTAL));
        sound(level, p.m_20182_(), SoundEvents.f_11739_, 1.0F, 1.6F);

        InfusionWorld.add(new Art(p) {
            {
                // Registers this job as the caster's newest beam when it is built, replacing any
                // earlier one. The earlier beam's stop then leaves the slow in place.
                LASER_BEAMS.put(this.id, this);
            }

            @Override
            boolean step(ServerPlayer p, ServerLevel level, int age) {
                // Ends after 30 ticks or as soon as the held infusion is no longer THE_HARBINGER;
                // stop then runs.
                if (age >= 30 || InfusionData.held(p) != InfusionType.THE_HARBINGER) return true;
                // Damage pulses only at ages 0, 4, …, 28. That is 8 pulses of 2 damage, at most 16
                // per target.
                if (age % 4 != 0) return false;
                Vec3 eye = p.m_146892_();
                Vec3 end = beamEnd(p);
                // A box around the beam grown by one block gathers candidates. The exact test
                // keeps an entity only if its box, grown by 0.4, meets the eye-to-end segment or
                // contains the eye point.
                for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(eye, end).m_82400_(1.0), e1 -> InfusionDamage.secondary(p, e1))) {
                    if (e.m_20191_().m_82400_(0.4).m_82371_(eye, end).isEmpty()
                        && !e.m_20191_().m_82400_(0.4).m_82390_(eye)) continue;
                    InfusionDamage.deal(e, "infusion_laser", p, 2.0F);
                    // A 60-tick effect at amplifier 0, renewed on each pulse that hits, so it
                    // outlasts the beam by up to three seconds.
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 60, 0, false, true, true), p);
                }
                // Particles mark where the clipped beam ends.
                level.m_8767_(ParticleTypes.f_175830_, end.f_82479_, end.f_82480_, end.f_82481_, 6, 0.15, 0.15, 0.15, 0.05);
                if (age % 8 == 0) sound(level, eye, SoundEvents.f_11737_, 1.0F, 2.0F);
                return false;
            }

            @Override
            void stop(ServerPlayer p) {
                // Only the caster's newest beam removes the shared slow.
                boolean newest = LASER_BEAMS.remove(this.id, this);
                // With the caster gone, clearing the map entry is all that is left to do.
                if (p == null) return;
                AttributeInstance speed = p.m_21051_(Attributes.f_22279_);
                // While a newer beam is still running, the older beam's end leaves the speed
                // untouched. The closing sound plays either way.
                if (speed != null && newest) speed.m_22120_(LASER_SLOW);
                sound(p.m_284548_(), p.m_20182_(), SoundEvents.f_11738_, 0.8F, 1.6F);
            }
        });
    }

    /**
     * Clipped against blocks on every call, so the beam follows the current look and stops at the
     * first wall.
     */
    static Vec3 beamEnd(ServerPlayer p) {
        Vec3 eye = p.m_146892_();
        Vec3 end = eye.m_82549_(p.m_20154_().m_82490_(InfusionArtGeometry.LASER_RANGE));
        BlockHitResult block = p.m_284548_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return block.m_6662_() == HitResult.Type.MISS ? end : block.m_82450_();
    }

    // ----------------------------------------------------------------------- THE LEVIATHAN

    /** Three portals ring the aimed point and fire through it in sequence. */
    static void portals(ServerPlayer p, long seed) {
        ServerLevel level = p.m_284548_();
        Aim aim = aim(p, RANGE);
        // With an entity target the centre is its middle. Otherwise it is one block above the
        // ground point.
        Vec3 center = aim.entity() != null ? aim.point() : aim.ground().m_82520_(0, 1, 0);
        double turn = (seed & 0x3ffL) / 1023.0 * Math.PI * 2;
        ArrayList<Vec3> portals = new ArrayList<>();
        // Three portals 2.6 blocks from the centre, 120 degrees apart, rotated by the seed.
        for (int i = 0; i < 3; i++) portals.add(around(center, 2.6, turn + i * Math.PI * 2 / 3));
        send(p, InfusionType.THE_LEVIATHAN, center, center, portals, false, seed);
        sound(level, center, SoundEvents.f_12288_, 0.5F, 1.7F);
        sound(level, center, SoundEvents.f_11867_, 0.9F, 0.6F);

        InfusionWorld.add(new Art(p) {
            // Damage is not limited: every jet that passes through an entity deals 6.
            // InfusionProcs.pressure, though, fires only once per entity per cast.
            final Set<UUID> pressed = new HashSet<>();

            @Override
            boolean step(ServerPlayer p, ServerLevel level, int age) {
                for (int i = 0; i < 3; i++) {
                    // Each portal fires on the age returned by InfusionArtGeometry.portalFire for
                    // its index.
                    if (age == InfusionArtGeometry.portalFire(i)) {
                        Vec3 from = portals.get(i);
                        // The jet runs from the portal through the centre and 2.6 blocks beyond.
                        Vec3 to = center.m_82549_(center.m_82546_(from).m_82541_().m_82490_(2.6));
                        for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(from, to).m_82400_(1.0), e1 -> InfusionDamage.secondary(p, e1))) {
                            // Exact test: the entity's box grown by 0.5 must meet the jet segment.
                            if (e.m_20191_().m_82400_(0.5).m_82371_(from, to).isEmpty()) continue;
                            InfusionDamage.deal(e, "infusion_abyss", p, 6.0F);
                            if (pressed.add(e.m_20148_())) InfusionProcs.pressure(p, e, level.m_46467_());
                        }
                        // Eleven particles at 0, 0.1, …, 1.0 of the way along the jet.
                        for (int k = 0; k <= 10; k++) {
                            Vec3 q = from.m_165921_(to, k / 10.0);
                            level.m_8767_(ParticleTypes.f_123765_, q.f_82479_, q.f_82480_, q.f_82481_, 1, 0.05, 0.05, 0.05, 0);
                        }
                        sound(level, center, SoundEvents.f_11880_, 0.35F, 1.9F);
                    }
                }
                // The end at age 26 is fixed here and does not depend on the values of portalFire.
                return age >= 26;
            }
        });
    }

    // -------------------------------------------------------------------- ANCIENT REMNANT

    /** A ridge of sand rushes forward, throwing anything standing on it. */
    static void earthquake(ServerPlayer p, long seed) {
        ServerLevel level = p.m_284548_();
        Vec3 dir = flat(p);
        Vec3 from = p.m_20182_();
        // The packet target is 10 blocks ahead, where the ridge stops.
        send(p, InfusionType.ANCIENT_REMNANT, from, from.m_82549_(dir.m_82490_(10)), List.of(), false, seed);
        sound(level, from, SoundEvents.f_11913_, 0.9F, 0.5F);
        sound(level, from, SoundEvents.f_12363_, 0.5F, 1.5F);

        InfusionWorld.add(new Art(p) {
            // Each entity is hit once, however many steps it stays under the ridge.
            final Set<UUID> hit = new HashSet<>();

            @Override
            boolean step(ServerPlayer p, ServerLevel level, int age) {
                // 14 ticks to cross 10 blocks.
                double front = 10.0 * Math.min(1.0, (age + 1) / 14.0);
                Vec3 tip = from.m_82549_(dir.m_82490_(front));
                // A coarse box around the path so far; the exact path test follows.
                AABB box = new AABB(from, tip).m_82377_(2.0, 2.5, 2.0);
                for (LivingEntity e : level.m_6443_(LivingEntity.class, box, e1 -> InfusionDamage.secondary(p, e1))) {
                    // Only what the ridge has passed under: along its path, within 1.6 blocks plus
                    // half the entity's width to either side and 2.5 blocks vertically.
                    Vec3 rel = e.m_20182_().m_82546_(from);
                    // along is the distance along the unit direction, and side is what is left
                    // after removing that part. An entity of width 0.6 is caught up to 1.9 blocks
                    // to either side.
                    double along = rel.m_82526_(dir);
                    double side = rel.m_82546_(dir.m_82490_(along)).m_165924_();
                    // The path runs from 0.5 behind the start to 0.5 past the current front.
                    if (along < -0.5 || along > front + 0.5 || side > 1.6 + e.m_20205_() / 2
                        || Math.abs(rel.f_82480_) > 2.5) continue;
                    if (!hit.add(e.m_20148_())) continue;
                    InfusionDamage.deal(e, "infusion_sand", p, 8.0F);
                    // Erosion starts at amplifier 1; a further hit adds 2, capped at 4.
                    MobEffectInstance current = e.m_21124_(Infusions.SAND_EROSION.get());
                    // No effect gives 1; amplifier 1 becomes 3; 3 becomes min(4, 5) = 4; 4 stays
                    // 4. Each hit resets the duration to 120 ticks.
                    int amp = current == null ? 1 : Math.min(4, current.m_19564_() + 2);
                    e.m_147207_(new MobEffectInstance(Infusions.SAND_EROSION.get(), 120, amp, false, true, true), p);
                    // Reports the new erosion level for ANCIENT_REMNANT through
                    // InfusionStacksSync.
                    InfusionStacksSync.sync(e, InfusionType.ANCIENT_REMNANT);
                    // Throws it upward; a boss stays put.
                    if (!InfusionDamage.boss(e)) {
                        // Replaces only the vertical speed with 0.45 and keeps the horizontal
                        // motion, then sets the entity's f_19864_ flag.
                        e.m_20334_(e.m_20184_().f_82479_, 0.45, e.m_20184_().f_82481_);
                        e.f_19864_ = true;
                    }
                }
                // Block particles use the state half a block below the tip, so the spray matches
                // the ground the ridge crosses. States for which m_60795_ is true produce no
                // spray.
                BlockPos floor = BlockPos.m_274561_(tip.f_82479_, tip.f_82480_ - 0.5, tip.f_82481_);
                BlockState state = level.m_8055_(floor);
                if (!state.m_60795_()) level.m_8767_(
                    new BlockParticleOption(ParticleTypes.f_123794_, state), tip.f_82479_, tip.f_82480_ + 0.1, tip.f_82481_, 14, 0.9, 0.1, 0.9, 0.15);
                level.m_8767_(InfusionProcs.dust(InfusionType.ANCIENT_REMNANT), tip.f_82479_, tip.f_82480_ + 0.4, tip.f_82481_, 6, 0.8, 0.3, 0.8, 0);
                if (age % 4 == 0) sound(level, tip, SoundEvents.f_12331_, 1.0F, 0.6F);
                // Ages 13 and 14 both cover the full 10 blocks, so the last step checks the whole
                // path once more before the job ends.
                return age >= 14;
            }
        });
    }

    // ------------------------------------------------------------------------- MALEDICTUS

    /** Six phantom halberds land one after another on and around the aimed point. */
    static void halberds(ServerPlayer p, long seed) {
        ServerLevel level = p.m_284548_();
        // The centre halberd lands on the ground under the aim.
        Vec3 center = aim(p, RANGE).ground();
        double turn = (seed & 0x3ffL) / 1023.0 * Math.PI * 2;
        ArrayList<Vec3> points = new ArrayList<>();
        points.add(center);
        for (int i = 0; i < 5; i++)
            points.add(ground(level, around(center, 2.2, turn + i * Math.PI * 2 / 5).m_82520_(0, 1.5, 0), p));
        send(p, InfusionType.MALEDICTUS, center, center, points, false, seed);
        sound(level, center, SoundEvents.f_12404_, 1.2F, 0.6F);

        InfusionWorld.add(new Art(p) {
            // The centre circle (1.5) and the ring points (2.2 out) overlap, so this map caps any
            // one entity at 3 halberds: 18 damage at most.
            final Map<UUID, Integer> hits = new HashMap<>();

            @Override
            boolean step(ServerPlayer p, ServerLevel level, int age) {
                for (int i = 0; i < points.size(); i++) {
                    // Each halberd lands on the age InfusionArtGeometry.halberdLand gives for its
                    // index.
                    if (age == InfusionArtGeometry.halberdLand(i)) {
                        Vec3 at = points.get(i);
                        for (LivingEntity e : InfusionDamage.around(p, at, 1.5, null)) {
                            int n = hits.getOrDefault(e.m_20148_(), 0);
                            if (n >= 3) continue;
                            hits.put(e.m_20148_(), n + 1);
                            InfusionDamage.deal(e, "infusion_phantom", p, 6.0F);
                            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30, 0, false, true, true), p);
                        }
                        InfusionProcs.burst(level, at.m_82520_(0, 0.3, 0), InfusionProcs.dust(InfusionType.MALEDICTUS), 18, 0.7, 0.3);
                        level.m_8767_(ParticleTypes.f_235898_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 3, 0.3, 0.1, 0.3, 0.02);
                        sound(level, at, SoundEvents.f_12514_, 0.9F, 0.6F);
                    }
                }
                // Ends two ticks after the last halberd's landing age.
                return age >= InfusionArtGeometry.halberdLand(points.size() - 1) + 2;
            }
        });
    }

    // ----------------------------------------------------------------------------- SCYLLA

    /** The spear flies to the aimed point, piercing what it passes, then three bolts strike around the landing. */
    static void stormSpear(ServerPlayer p, long seed) {
        ServerLevel level = p.m_284548_();
        // The throw starts 0.2 below the eye.
        Vec3 from = p.m_146892_().m_82520_(0, -0.2, 0);
        Vec3 look = p.m_20154_();
        Vec3 end = from.m_82549_(look.m_82490_(InfusionArtGeometry.SPEAR_RANGE));
        BlockHitResult block = level.m_45547_(new ClipContext(from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // Unlike aim, the hit point is not pulled back, so the spear ends exactly on the face it
        // struck.
        if (block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_();
        Vec3 landing = ground(level, end, p);
        double turn = (seed & 0x3ffL) / 1023.0 * Math.PI * 2;
        ArrayList<Vec3> bolts = new ArrayList<>();
        // Three bolts 1.8 blocks around the ground under the landing, 120 degrees apart and
        // rotated by the seed, each lifted 1.5 before grounding.
        for (int i = 0; i < 3; i++) bolts.add(ground(level, around(landing, 1.8, turn + i * Math.PI * 2 / 3).m_82520_(0, 1.5, 0), p));
        // The spear flies to end itself, which is mid-air when nothing was hit. Only the bolts are
        // set on the ground.
        Vec3 target = end;
        // Flight time in ticks comes from InfusionArtGeometry.spearFlight for the throw distance.
        int flight = InfusionArtGeometry.spearFlight(from.m_82554_(target));
        send(p, InfusionType.SCYLLA, from, target, bolts, false, seed);
        sound(level, from, SoundEvents.f_12520_, 1.0F, 0.8F);

        InfusionWorld.add(new Art(p) {
            // pierced gives each entity the 4 flight damage once. struck counts bolt hits per
            // entity.
            final Set<UUID> pierced = new HashSet<>();
            final Map<UUID, Integer> struck = new HashMap<>();

            @Override
            boolean step(ServerPlayer p, ServerLevel level, int age) {
                // Each step covers the slice of path from age/flight to (age+1)/flight. With
                // flight 10, age 3 covers 30% to 40%. The slices meet end to end, so the whole
                // path is swept once.
                if (age < flight) {
                    Vec3 a = from.m_165921_(target, age / (double) flight);
                    Vec3 b = from.m_165921_(target, (age + 1) / (double) flight);
                    for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(a, b).m_82400_(1.0), e1 -> InfusionDamage.secondary(p, e1)))
                        if (!e.m_20191_().m_82400_(0.4).m_82371_(a, b).isEmpty() && pierced.add(e.m_20148_()))
                            InfusionDamage.deal(e, "infusion_lightning", p, 4.0F);
                    level.m_8767_(ParticleTypes.f_175830_, b.f_82479_, b.f_82480_, b.f_82481_, 4, 0.1, 0.1, 0.1, 0.02);
                    return false;
                }
                // All bolts strike together on the step at which the spear arrives.
                if (age == flight) for (Vec3 bolt : bolts) {
                    LivingEntity first = null;
                    // Each entity can be struck by at most two bolts.
                    for (LivingEntity e : InfusionDamage.around(p, bolt, 1.4, null)) {
                        int n = struck.getOrDefault(e.m_20148_(), 0);
                        if (n >= 2) continue;
                        struck.put(e.m_20148_(), n + 1);
                        InfusionDamage.deal(e, "infusion_lightning", p, 8.0F);
                        if (first == null) first = e;
                    }
                    // Chain on from the first entity this bolt struck.
                    chain(p, level, first, bolt);
                    level.m_8767_(ParticleTypes.f_175830_, bolt.f_82479_, bolt.f_82480_ + 0.5, bolt.f_82481_, 30, 0.4, 0.8, 0.4, 0.2);
                    level.m_8767_(ParticleTypes.f_123747_, bolt.f_82479_, bolt.f_82480_ + 1.0, bolt.f_82481_, 1, 0, 0, 0, 0);
                }
                if (age == flight) {
                    sound(level, target, SoundEvents.f_12521_, 0.6F, 1.1F);
                    sound(level, target, SoundEvents.f_12089_, 0.7F, 1.3F);
                }
                // The job ends two ticks after impact.
                return age >= flight + 2;
            }
        });
    }

    /**
     * Jumps from a struck entity to the nearest entity not yet chained within five blocks, up to
     * twice, drawing an arc and dealing 3 damage on each jump.
     */
    private static void chain(ServerPlayer p, ServerLevel level, LivingEntity first, Vec3 bolt) {
        // Nothing to chain from when the bolt hit no one.
        if (first == null) return;
        // Only entities already in this chain are excluded. Others struck by the same bolt can
        // still be chained to.
        HashSet<UUID> done = new HashSet<>();
        done.add(first.m_20148_());
        LivingEntity from = first;
        for (int jump = 0; jump < 2; jump++) {
            LivingEntity origin = from;
            // Searches 5 blocks around the current entity through InfusionDamage.around and takes
            // the unchained candidate with the least m_20280_ to it.
            LivingEntity next = InfusionDamage.around(p, origin.m_20182_(), 5.0, null).stream()
                .filter(e -> !done.contains(e.m_20148_()))
                .min(Comparator.comparingDouble(e -> e.m_20280_(origin)))
                .orElse(null);
            if (next == null) return;
            done.add(next.m_20148_());
            // The arc joins points raised by 0.6 of each entity's m_20206_ value.
            InfusionWorld.arc(level, origin.m_20182_().m_82520_(0, origin.m_20206_() * 0.6, 0),
                next.m_20182_().m_82520_(0, next.m_20206_() * 0.6, 0));
            InfusionDamage.deal(next, "infusion_lightning", p, 3.0F);
            // The next jump starts from the entity just hit. A chain can therefore run A to B to
            // C, adding 6 damage across two entities.
            from = next;
        }
    }
}
