/*
 * Runs a timed area effect fixed at the boss's position and facing when it was built. Each tick
 * call may refresh the visuals and damage living entities inside a sphere on the pulse interval.
 * On the wave interval it lays random slash planes through the world and queues their non-air
 * block positions. The queue is fed to the boss's cut method, a bounded number per tick. tick
 * returns false once the duration has elapsed, and stop drops the pending cuts and ends the
 * visuals.
 */
package nl.dorranor.toji.boss;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.abilities.cursed.BossTechniqueCaster;
import nl.dorranor.toji.combat.DomainSlashDamage;
import nl.dorranor.toji.visuals.TechniqueVisuals;

/** Spatial world effects after the vessel's space-opening technique is already active. */
final class SukunaShrine {
    /**
     * Taken once at construction, so the shrine stays where the boss stood even if the boss later
     * moves.
     */
    final Vec3 center, facing;
    /**
     * Entity damage uses a true 3D distance to the hitbox, while block cuts use horizontal
     * distance against blockRadius (100).
     */
    final double damageRadius, blockRadius;
    /**
     * Seeds the visuals and each wave's random layout, and is XORed with game time for impact
     * visuals.
     */
    final long seed;

    /**
     * Pending cuts in FIFO order; wave appends, tick drains, stop clears, and wave stops adding at
     * SHRINE_CUT_BUDGET * 6 = 1320 entries.
     */
    private final ArrayDeque<BlockPos> cuts = new ArrayDeque<>();
    /**
     * Counts tick calls and is incremented only at the end of tick, so the first call sees age 0
     * and fires the visuals, the pulse and the wave at once.
     */
    private int age;

    SukunaShrine(SukunaBoss boss, long seed) {
        center = boss.position();
        facing = Vec3.directionFromRotation(0, boss.getYRot());
        damageRadius = SukunaTuning.shrineDamageRadius();
        blockRadius = SukunaTuning.SHRINE_BLOCK_RADIUS;
        this.seed = seed;
    }

    int age() { return age; }

    /**
     * The visuals refresh every 20 ticks, pulses every 10 and waves every 4; with a duration of
     * 200 this returns true for ages 0 to 198 and false on the 200th call.
     */
    boolean tick(SukunaBoss boss, ServerLevel level) {
        if (age % 20 == 0)
            TechniqueVisuals.sukunaShrine(level, boss.getId(), center, facing, damageRadius,
                                          SukunaTuning.SHRINE_DURATION, age, seed);

        if (age % SukunaTuning.SHRINE_PULSE == 0) pulse(boss, level);
        if (age % SukunaTuning.SHRINE_WAVE == 0) wave(boss, level);
        // Drains up to 180 positions per tick and passes true for indexes 0, 10, 20 and so on,
        // which is 18 of a full batch.
        for (int i = 0; !cuts.isEmpty() && i < SukunaTuning.SHRINE_BLOCKS_PER_TICK; i++) {
            BlockPos pos = cuts.pollFirst();
            boss.techniqueCut(pos, i % 10 == 0);
        }
        return ++age < SukunaTuning.SHRINE_DURATION;
    }

    void stop(ServerLevel level) {
        cuts.clear();
        TechniqueVisuals.stopDomain(level, center, seed);
    }

    /**
     * Clamps the center into the box to find the box's nearest point, so a large entity counts
     * when any part of its hitbox reaches the radius; for a center at x 0, radius 5 and a box from
     * 4.5 to 5.5, the nearest point 4.5 is inside.
     */
    private boolean within(AABB box) {
        double x = Mth.clamp(center.x, box.minX, box.maxX);
        double y = Mth.clamp(center.y, box.minY, box.maxY);
        double z = Mth.clamp(center.z, box.minZ, box.maxZ);
        return center.distanceToSqr(x, y, z) <= damageRadius * damageRadius;
    }

    /** Damages every hittable entity inside the shrine radius, while the visual shell shares the same radius. */
    private void pulse(SukunaBoss boss, ServerLevel level) {
        // Counts only targets that passed the sphere and hit checks, so the limit of 128 applies
        // to eligible targets rather than to every entity returned.
        int checked = 0;
        List<Vec3> impacts = new ArrayList<>();
        // The cube query is a coarse prefilter; within then trims it to the sphere.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(damageRadius),
                entity -> entity != boss && entity.isAlive())) {
            if (!within(target.getBoundingBox()) || !boss.techniqueCanHit(target)) continue;
            // Damage applies to every eligible target, but an impact point is recorded only when
            // the wrapped hit returns true and fewer than 12 points are stored.
            if (DomainSlashDamage.withoutHitCooldown(target, () ->
                    boss.techniqueHit(target, SukunaTuning.SHRINE_PULSE_DAMAGE, boss, BossTechniqueCaster.HIT_SHRINE))
                    && impacts.size() < 12)
                impacts.add(target.getBoundingBox().getCenter());
            if (++checked >= SukunaTuning.SHRINE_TARGET_LIMIT) break;
        }
        // XORing with game time gives each pulse of the same shrine different impact visuals.
        TechniqueVisuals.cleaveImpacts(level, center, facing, impacts, true, seed ^ level.getGameTime());
    }

    /** Expand the three-dimensional slash net, then dismantle the world through its blocks. */
    private void wave(SukunaBoss boss, ServerLevel level) {
        // Seeded from the shrine seed and age, so the same seed and age repeat the same layout;
        // the +1 keeps age 0 from leaving the seed unchanged.
        var random = net.minecraft.util.RandomSource.create(seed ^ (age + 1L) * 0x9E3779B97F4A7C15L);
        List<ServerPlayer> nearby = new ArrayList<>();
        for (ServerPlayer player : level.players())
            if (player.isAlive() && !player.isSpectator()
                    && player.position().distanceToSqr(center) < blockRadius * blockRadius)
                nearby.add(player);

        for (int i = 0; i < SukunaTuning.SHRINE_CUTS_PER_WAVE; i++) {
            // The first cut is always willing to rise into the sky to meet a player; the others
            // may remain ground slashes across walls and structures.
            Vec3 origin = i == 0 && !nearby.isEmpty()
                    ? nearby.get(random.nextInt(nearby.size())).position()
                        .add((random.nextDouble() - 0.5) * 12, 1.5 + random.nextDouble() * 6,
                             (random.nextDouble() - .5) * 12)
                    : terrainAnchor(boss, level, random);
            // The lift of up to ±0.45 tilts the forward axis off the horizontal before
            // normalizing, and roll turns the second axis from flat (0) to a vertical wall (π/2).
            double azimuth = random.nextDouble() * Math.PI * 2;
            double lift = (random.nextDouble() - .5) * .9;
            double roll = random.nextDouble() * Math.PI;
            Vec3 forward = new Vec3(Math.cos(azimuth), lift, Math.sin(azimuth)).normalize();
            Vec3 horizontal = new Vec3(-Math.sin(azimuth), 0, Math.cos(azimuth));
            Vec3 vertical = horizontal.scale(Math.cos(roll)).add(0, Math.sin(roll), 0).normalize();
            // Each plane spans 10 to 26 blocks along forward and 4 to 10 across.
            double length = 10 + random.nextDouble() * 16;
            double width = 4 + random.nextDouble() * 6;
            // The 0.7 step is finer than a block, so samples often land in the same block; seen
            // skips repeats.
            Set<BlockPos> seen = new HashSet<>();
            // Counts queued positions per plane and stops at 220; a 26 by 10 plane has about 38 ×
            // 15 = 570 samples, so large planes can be cut short.
            int budget = 0;
            for (double a = -length / 2; a <= length / 2 && budget < 220; a += .7)
                for (double b = -width / 2; b <= width / 2 && budget < 220; b += .7) {
                    BlockPos pos = BlockPos.containing(origin.add(forward.scale(a)).add(vertical.scale(b)));
                    if (!seen.add(pos)) continue;
                    // The distance uses the block's own y, so only horizontal offset counts;
                    // unloaded, air and over-cap positions are skipped but stay in seen and do not
                    // use up budget.
                    if (Vec3.atCenterOf(pos).distanceToSqr(center.x, Vec3.atCenterOf(pos).y, center.z)
                                    > blockRadius * blockRadius
                            || !level.isLoaded(pos) || level.getBlockState(pos).isAir()
                            || cuts.size() >= SukunaTuning.SHRINE_CUT_BUDGET * 6) continue;
                    cuts.addLast(pos); budget++;
                }
        }
        // Plays sounds for at most the first six nearby players, each 5 blocks away in a random
        // direction and 1.5 blocks up.
        for (int i = 0; i < Math.min(6, nearby.size()); i++) {
            ServerPlayer player = nearby.get(i);
            double azimuth = random.nextDouble() * Math.PI * 2;
            level.playSound(null, player.getX() + Math.cos(azimuth) * 5,
                    player.getY() + 1.5, player.getZ() + Math.sin(azimuth) * 5,
                    AbilitySounds.MALEVOLENT_VOID_SLASH.get(), SoundSource.HOSTILE,
                    .75f, .92f + random.nextFloat() * .12f);
        }
    }

    /** Picks a random surface point within the arena, falling back to the last loaded column or the center. */
    private Vec3 terrainAnchor(SukunaBoss boss, ServerLevel level, net.minecraft.util.RandomSource random) {
        // Returned when none of the eight tries finds a loaded column that passes the plan check.
        Vec3 fallback = center.add(0, 2, 0);
        SukunaFight.Record record = boss.record();
        // Uses the arena plan's floor when a fight record exists, else the block just below the
        // center.
        int floor = record == null ? Mth.floor(center.y) - 1 : record.plan.floorY;
        for (int tries = 0; tries < 8; tries++) {
            // Taking the square root of a uniform value spreads samples evenly over the disc's
            // area instead of crowding the middle.
            double angle = random.nextDouble() * Math.PI * 2,
                   distance = Math.sqrt(random.nextDouble()) * blockRadius;
            int x = Mth.floor(center.x + Math.cos(angle) * distance);
            int z = Mth.floor(center.z + Math.sin(angle) * distance);
            // Rejects columns in unloaded chunks, and columns outside the arena plan when a record
            // exists.
            if (!level.hasChunkAt(new BlockPos(x, floor + 1, z))
                    || record != null && !record.plan.inside(x, z)) continue;
            // The heightmap gives the first free y, so subtracting one gives the top solid,
            // non-leaf block.
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            // Updated before the height test, so a flat but loaded column still becomes the
            // fallback.
            fallback = new Vec3(x + .5, floor + 2, z + .5);
            if (top <= floor + 1) continue;
            int height = Math.min(3, top - floor - 1);
            // Picks a y up to three blocks below the top, never under floor + 1.5; with floor 60
            // and top 70 the height is 3 and y falls in (67.5, 70.5].
            return new Vec3(x + .5, Math.max(floor + 1.5, top + .5 - random.nextDouble() * height), z + .5);
        }
        return fallback;
    }
}
