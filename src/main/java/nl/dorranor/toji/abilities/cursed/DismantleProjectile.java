/*
 * Flies a slash that cuts blocks and hurts living entities along its path, launched either by a
 * player through launch or by a boss caster through launchBoss. On the server, each tick advances
 * the projectile up to 3 blocks and builds the box swept by a blade segment oriented by axis(). It
 * then cuts eligible cells nearest the launch point first, under a running budget, a per-tick cap
 * and the DismantleDepth gate, and damages each root entity at most once. A shot ends on reaching
 * its range or age limit, on losing a valid owner, or when a block lies on its centre line.
 * Clients only extrapolate the position from the velocity.
 */
package nl.dorranor.toji.abilities.cursed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.animation.AbilityAnimations;
import nl.dorranor.toji.animation.AbilityPose;
import nl.dorranor.toji.effects.TechniqueTerrain;
import nl.dorranor.toji.origins.PowerOptions;
import nl.dorranor.toji.visuals.TechniqueVisuals;

public final class DismantleProjectile extends Projectile {
    /**
     * Half-length of the blade in blocks, as read by halfLength(); player shots rewrite it every
     * server tick from the distance travelled, while boss shots keep the launch value.
     */
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.m_135353_(DismantleProjectile.class, EntityDataSerializers.f_135029_);
    /**
     * Blade rotation in radians around the travel direction, used by axis() for shots that are not
     * max.
     */
    private static final EntityDataAccessor<Float> ROLL = SynchedEntityData.m_135353_(DismantleProjectile.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> COLOR = SynchedEntityData.m_135353_(DismantleProjectile.class, EntityDataSerializers.f_135028_);
    /**
     * Max shots use a vertical blade, a 360-block range instead of 60, and a much larger cut
     * budget.
     */
    private static final EntityDataAccessor<Boolean> MAX = SynchedEntityData.m_135353_(DismantleProjectile.class, EntityDataSerializers.f_135035_);
    /**
     * UUIDs of root entities already struck, kept across ticks so one target is hit once per
     * projectile; an entry is added before the damage call, so a refused hit is not retried.
     */
    private final Set<UUID> hit = new HashSet<>();
    /**
     * Distance moved on the server, compared with range() or bossRange to end the flight.
     */
    private double travelled;
    /**
     * Blocks cut so far over the whole flight, compared with the player or boss budget.
     */
    private int removed;
    private float charge;
    /**
     * Launch point; the sort order and depth-gate coordinates of cut cells are measured from it,
     * so they stay fixed while the projectile moves.
     */
    private Vec3 cutOrigin = Vec3.f_82478_;
    private DismantleDepth depth;
    /**
     * Lowest Y a player shot may cut; the default lets the level's own minimum apply, and boss
     * shots never read it.
     */
    private int minimumCutY = Integer.MIN_VALUE;
    private boolean impactSoundPlayed;
    /**
     * A value above zero routes the tick to bossTick, so it marks a boss shot.
     */
    private float bossDamage;
    private double bossRange;
    private double bossWidth;
    private int bossBudget;

    public DismantleProjectile(EntityType<? extends DismantleProjectile> type, Level world) {
        super(type, world);
        m_20242_(true);
        f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
        // Defaults until launch overwrites them: half-length 2, no roll, white, not max.
        f_19804_.m_135372_(SIZE, 2.0F);
        f_19804_.m_135372_(ROLL, 0.0F);
        f_19804_.m_135372_(COLOR, 0xFFFFFF);
        f_19804_.m_135372_(MAX, false);
    }

    /**
     * Returns false, with no sound or animation, when the level does not accept the entity. The
     * velocity is set to 3 blocks per tick, the same step the server moves, so client
     * extrapolation keeps pace.
     */
    public static boolean launch(ServerPlayer player, Vec3 look, float charge, boolean max) {
        DismantleProjectile shot = new DismantleProjectile(TojiContent.DISMANTLE.get(), player.m_9236_());
        shot.m_5602_(player);
        shot.charge = charge;
        shot.f_19804_.m_135381_(MAX, max);
        shot.f_19804_.m_135381_(SIZE, (float) DismantleProfile.halfLength(charge, max, 0.0D));
        // Max shots get a fixed roll of pi/2; others get a random roll computed as (r - 0.5) *
        // 1.4, so r = 0.25 gives -0.35.
        shot.f_19804_.m_135381_(ROLL, max ? (float) (Math.PI / 2.0D) : (player.m_217043_().m_188501_() - 0.5F) * 1.4F);
        shot.f_19804_.m_135381_(COLOR, CursedAbility.color(player));
        shot.m_146884_(player.m_146892_().m_82549_(look.m_82490_(0.15D)));
        shot.cutOrigin = shot.m_20182_();
        shot.depth = new DismantleDepth(DismantleProfile.depth(charge, max));
        // A max slash aimed no steeper than -0.25 downward does not cut below the player's feet;
        // any other shot may cut down to the level's minimum.
        shot.minimumCutY = max && look.f_82480_ >= -0.25D ? (int) Math.floor(player.m_20186_()) : player.m_9236_().m_141937_();
        shot.m_20256_(look.m_82490_(3.0D));
        if (!player.m_284548_().m_7967_(shot)) return false;
        // Sound and volume tiers: max at 1.3, then full charge of 1.0 or more at 1.15, else normal
        // at 1.0; pitch varies by up to 0.06 above 0.97.
        var releaseSound = max ? AbilitySounds.SUKUNA_MAX_DISMANTLE : charge >= 1.0F ? AbilitySounds.SUKUNA_CHARGED_DISMANTLE : AbilitySounds.SUKUNA_DISMANTLE;
        AbilitySounds.play(player, releaseSound, max ? 1.3F : charge >= 1.0F ? 1.15F : 1.0F, 0.97F + player.m_217043_().m_188501_() * 0.06F);
        AbilityAnimations.play(player, player.m_20096_() ? AbilityPose.SLASH_GROUND : AbilityPose.SLASH_AIR);
        return true;
    }

    /**
     * Returns null when the caster is not a BossTechniqueCaster or the level does not accept the
     * shot. Damage must be above zero for the tick to treat this as a boss shot, and MAX stays
     * false so the blade follows roll.
     */
    public static DismantleProjectile launchBoss(LivingEntity caster, Vec3 from, Vec3 look, float roll, float damage, double halfLength, double halfWidth, double range, int layers, int budget) {
        if (!(caster instanceof BossTechniqueCaster)) return null;
        DismantleProjectile shot = new DismantleProjectile(TojiContent.DISMANTLE.get(), caster.m_9236_());
        shot.m_5602_(caster);
        shot.charge = 1.0F;
        shot.bossDamage = damage;
        shot.bossRange = range;
        shot.bossWidth = halfWidth;
        shot.bossBudget = budget;
        shot.f_19804_.m_135381_(SIZE, (float) halfLength);
        shot.f_19804_.m_135381_(ROLL, roll);
        shot.f_19804_.m_135381_(COLOR, 0xD61C3A);
        shot.m_146884_(from);
        shot.cutOrigin = from;
        shot.depth = new DismantleDepth(layers);
        // Normalized first so any look length yields the 3-block step.
        shot.m_20256_(look.m_82541_().m_82490_(3.0D));
        return caster.m_9236_().m_7967_(shot) ? shot : null;
    }

    /**
     * Boss variant of the swept slash: cuts every block cell the moving blade
     * covers, within the boss's block budget, a per-tick cap and the depth gate,
     * then hits living targets along the path.
     */
    private void bossTick() {
        // Stops when the owner is not a living boss caster, is dead or in another level, when
        // bossRange is reached, or once the age counter passes 60.
        if (!(m_19749_() instanceof LivingEntity caster) || !(caster instanceof BossTechniqueCaster bossCaster)
                || !caster.m_6084_() || caster.m_9236_() != m_9236_() || travelled >= bossRange || f_19797_ > 60) {
            m_146870_();
            return;
        }
        ServerLevel level = (ServerLevel) m_9236_();
        // The last step is shortened to land exactly on the range: with bossRange 10 and travelled
        // 9, the move is 1 block.
        Vec3 start = m_20182_(), move = m_20184_().m_82541_().m_82490_(Math.min(3.0D, bossRange - travelled)), end = start.m_82549_(move);
        Vec3 axis = axis(), edge = axis.m_82490_(halfLength());
        if (!level.m_46805_(BlockPos.m_274446_(end))) { m_146870_(); return; }
        Vec3 forward = move.m_82541_();
        // slot is the blade axis with its forward part removed. It is zero when the blade lies
        // along the travel direction. sideways falls back to +X in the same case.
        Vec3 slot = axis.m_82546_(forward.m_82490_(axis.m_82526_(forward)));
        slot = slot.m_82556_() > 1.0e-4D ? slot.m_82541_() : Vec3.f_82478_;
        Vec3 sideways = forward.m_82537_(axis);
        sideways = sideways.m_82556_() > 1.0e-4D ? sideways.m_82541_() : new Vec3(1, 0, 0);
        // Box covering the blade at both ends of the step, grown by the half-width; cells inside
        // it are only candidates.
        AABB swept = new AABB(start.m_82546_(edge), start.m_82549_(edge)).m_82367_(new AABB(end.m_82546_(edge), end.m_82549_(edge))).m_82400_(bossWidth);
        if (removed < bossBudget) {
            List<BlockPos> cells = new ArrayList<>();
            for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(swept.f_82288_, swept.f_82289_, swept.f_82290_), BlockPos.m_274561_(swept.f_82291_, swept.f_82292_, swept.f_82293_))) {
                if (!level.m_46805_(pos)) continue;
                // Keeps cells whose centre lies within half-width plus half a block of the swept
                // area; with bossWidth 1 the limit is 1.5, compared squared as 2.25.
                if (distance(Vec3.m_82512_(pos), start, move, axis) > Math.pow(bossWidth + 0.5D, 2.0D)) continue;
                if (m_9236_().m_8055_(pos).m_60795_()) continue;
                cells.add(pos.m_7949_());
            }
            // Sorted nearest the launch point first along the travel direction, so the budget or
            // cap drops the far cells.
            cells.sort(Comparator.comparingDouble(pos -> Vec3.m_82512_(pos).m_82546_(cutOrigin).m_82526_(forward)));
            int thisTick = 0;
            for (BlockPos pos : cells) {
                Vec3 rel = Vec3.m_82512_(pos).m_82546_(cutOrigin);
                // Rounded blade-frame coordinates relative to cutOrigin: a forward offset of 2.4
                // gives layer 2, and 2.6 gives layer 3.
                int along = (int) Math.floor(rel.m_82526_(slot) + 0.5D), side = (int) Math.floor(rel.m_82526_(sideways) + 0.5D), layer = (int) Math.floor(rel.m_82526_(forward) + 0.5D);
                if (!depth.allowed(along, side, layer)) continue;
                // The depth gate and counters advance only on a successful cut; the second
                // argument is true whenever the count of cuts made this tick is a multiple of 6.
                if (bossCaster.techniqueCut(pos, thisTick % 6 == 0)) { depth.broken(along, side, layer); removed++; thisTick++; }
                // Reaching the 160-cut cap only ends cutting for this tick; hits and movement
                // still run.
                if (removed >= bossBudget || thisTick >= 160) break;
            }
        }
        List<Vec3> impacts = new ArrayList<>();
        int checked = 0;
        // Entities near the box grown by 2 are considered, with at most 256 examined.
        for (Entity possible : level.m_45933_(this, swept.m_82400_(2.0D))) {
            if (++checked > 256) break;
            Entity entity = CombatTargets.root(possible);
            if (entity == caster || !(entity instanceof LivingEntity target) || hit.contains(entity.m_20148_()) || !bossCaster.techniqueCanHit(target)) continue;
            // Reach grows with the target's larger dimension: bossWidth 1 and a 0.6 by 1.8 entity
            // give 1.9, compared squared as 3.61.
            double radius = bossWidth + Math.max(possible.m_20205_(), possible.m_20206_()) * 0.5D;
            if (distance(possible.m_20191_().m_82399_(), start, move, axis) > radius * radius) continue;
            // Skips targets behind a block collider on the line from the step start to their
            // centre.
            if (level.m_45547_(new ClipContext(start, possible.m_20191_().m_82399_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) continue;
            // At most 8 impact points feed the visuals and the sound.
            if (hit.add(entity.m_20148_()) && bossCaster.techniqueHit(target, bossDamage, this, BossTechniqueCaster.HIT_DISMANTLE) && impacts.size() < 8) impacts.add(target.m_20191_().m_82399_());
        }
        // The seed mixes the entity UUID with its age so each tick's visuals differ.
        TechniqueVisuals.impacts(level, start, forward, impacts, true, m_20148_().getLeastSignificantBits() ^ f_19797_);
        if (!impacts.isEmpty()) playImpact(impacts.get(0));
        // Only the centre line stops the shot: a hit plays the impact sound there and discards the
        // projectile, otherwise the projectile moves to end.
        BlockHitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != HitResult.Type.MISS) { playImpact(hit.m_82450_()); m_146870_(); return; }
        m_146884_(end);
        travelled += move.m_82553_();
    }

    public boolean max() { return f_19804_.m_135370_(MAX); }
    public double range() { return max() ? 360.0D : 60.0D; }
    public float halfLength() { return f_19804_.m_135370_(SIZE); }
    public float roll() { return f_19804_.m_135370_(ROLL); }
    public int color() { return f_19804_.m_135370_(COLOR); }
    /**
     * Max blades are vertical. Others start from the horizontal side vector forward × up, falling
     * back to +X when travel is within about 5.7 degrees of vertical. They then build a second
     * vector perpendicular to it and to forward, and rotate between the two by roll: roll 0 gives
     * the flat blade, and pi/2 the perpendicular one.
     */
    public Vec3 axis() {
        if (max()) return new Vec3(0, 1, 0);
        Vec3 forward = m_20184_().m_82541_();
        Vec3 seed = forward.m_82537_(new Vec3(0, 1, 0));
        if (seed.m_82556_() < 0.01D) seed = new Vec3(1, 0, 0);
        seed = seed.m_82541_();
        Vec3 up = seed.m_82537_(forward).m_82541_();
        return seed.m_82490_(Math.cos(roll())).m_82549_(up.m_82490_(Math.sin(roll())));
    }

    /**
     * The offset is taken from the blade centre at the step start, using the current half-length.
     */
    private double distance(Vec3 point, Vec3 from, Vec3 movement, Vec3 axis) {
        Vec3 offset = point.m_82546_(from);
        return DismantleSweep.distanceSquared(offset.f_82479_, offset.f_82480_, offset.f_82481_, movement.f_82479_, movement.f_82480_, movement.f_82481_, axis.f_82479_, axis.f_82480_, axis.f_82481_, halfLength());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Clients only extrapolate by the velocity; cutting, hits and ending run on the server.
        if (m_9236_().f_46443_) { m_146884_(m_20182_().m_82549_(m_20184_())); return; }
        if (bossDamage > 0.0F) { bossTick(); return; }
        // Player shots end when the owner is not a live server player in this level, at range(),
        // or once the age counter passes 240.
        if (!(m_19749_() instanceof ServerPlayer player) || player.m_9236_() != m_9236_() || !player.m_6084_() || travelled >= range() || f_19797_ > 240) { m_146870_(); return; }
        // Half-length is recomputed from travelled before the blade is built, so this tick's sweep
        // uses the new size.
        f_19804_.m_135381_(SIZE, (float) DismantleProfile.halfLength(charge, max(), travelled));
        Vec3 start = m_20182_(), move = m_20184_().m_82541_().m_82490_(Math.min(3.0, range() - travelled)), end = start.m_82549_(move);
        Vec3 axis = axis(), edge = axis.m_82490_(halfLength());
        // A max blade is vertical and lifted by its half-length, so its lower tip sits at the
        // projectile position and it cuts upward from there.
        Vec3 bladeStart = max() ? start.m_82520_(0, halfLength(), 0) : start, bladeEnd = bladeStart.m_82549_(move);
        Vec3 forward = move.m_82541_();
        Vec3 slot = axis.m_82546_(forward.m_82490_(axis.m_82526_(forward))); slot = slot.m_82556_() > 1.0e-4D ? slot.m_82541_() : Vec3.f_82478_;
        Vec3 sideways = forward.m_82537_(axis); sideways = sideways.m_82556_() > 1.0e-4D ? sideways.m_82541_() : new Vec3(1, 0, 0);
        // Budget is 40960 for max, otherwise 2048 + 6144 × charge; charge 0.5 gives 5120, and
        // charge 1 gives 8192.
        double thick = DismantleProfile.halfWidth(charge, max()); int budget = max() ? 40960 : 2048 + (int) (charge * 6144.0F);
        if (!player.m_284548_().m_46805_(BlockPos.m_274446_(end))) { m_146870_(); return; }
        AABB swept = new AABB(bladeStart.m_82546_(edge), bladeStart.m_82549_(edge)).m_82367_(new AABB(bladeEnd.m_82546_(edge), bladeEnd.m_82549_(edge))).m_82400_(thick);
        // Block cutting depends on the player's power option; entity hits do not.
        if (PowerOptions.cursedBreaksBlocks(player) && removed < budget) {
            int thisTick = 0; List<BlockPos> cells = new ArrayList<>();
            for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(swept.f_82288_, swept.f_82289_, swept.f_82290_), BlockPos.m_274561_(swept.f_82291_, swept.f_82292_, swept.f_82293_))) {
                BlockPos block = pos.m_7949_();
                if (!player.m_284548_().m_46805_(block)) continue;
                // Cells must lie at or above max(minimumCutY, level minimum) and below the level's
                // m_151558_ value.
                if (block.m_123342_() < Math.max(minimumCutY, m_9236_().m_141937_()) || block.m_123342_() >= m_9236_().m_151558_()) continue;
                if (distance(Vec3.m_82512_(block), bladeStart, move, axis) > Math.pow(thick + 0.5D, 2.0D)) continue;
                if (m_9236_().m_8055_(block).m_60795_()) continue;
                cells.add(block);
            }
            cells.sort(Comparator.comparingDouble(pos -> Vec3.m_82512_(pos).m_82546_(cutOrigin).m_82526_(forward)));
            for (BlockPos pos : cells) {
                // State is re-read because cuts earlier in this loop may have changed it.
                BlockState state = m_9236_().m_8055_(pos); if (state.m_60795_() || state.m_155947_()) continue;
                Vec3 rel = Vec3.m_82512_(pos).m_82546_(cutOrigin);
                int along = (int) Math.floor(rel.m_82526_(slot) + 0.5D), side = (int) Math.floor(rel.m_82526_(sideways) + 0.5D), layer = (int) Math.floor(rel.m_82526_(forward) + 0.5D);
                if (depth == null || !depth.allowed(along, side, layer)) continue;
                if (!TechniqueTerrain.allowed(player, pos, state)) continue;
                if (player.m_284548_().m_46953_(pos, false, player)) { depth.broken(along, side, layer); removed++; thisTick++; }
                // Exhausting the whole budget breaks out and still runs hits and movement, unlike
                // the per-tick cap below, which returns before them.
                if (removed >= budget) break;
                // Per-tick cap reached: stay in place and keep cutting next tick.
                if (thisTick >= 256) return;
            }
        }
        List<Vec3> impacts = new ArrayList<>();
        int checked = 0;
        // Up to 512 nearby candidates are examined.
        for (Entity possible : player.m_284548_().m_45933_(this, swept.m_82400_(2.0))) {
            if (++checked > 512) break;
            Entity entity = CombatTargets.root(possible);
            if (entity == player || !(entity instanceof LivingEntity living) || hit.contains(entity.m_20148_())) continue;
            double radius = thick + Math.max(possible.m_20205_(), possible.m_20206_()) * 0.5D;
            if (distance(possible.m_20191_().m_82399_(), bladeStart, move, axis) > radius * radius) continue;
            // Line of sight runs from the projectile position, not from the lifted blade start.
            if (player.m_284548_().m_45547_(new ClipContext(start, possible.m_20191_().m_82399_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() != HitResult.Type.MISS) continue;
            // Damage is 5 + 5 × charge, so a full charge of 1.0 deals 10; full charge also sets
            // the fifth argument.
            if (hit.add(entity.m_20148_()) && CursedAbility.hit(player, living, 5.0F + 5.0F * charge, false, charge >= 1.0F, false) && impacts.size() < 8) impacts.add(living.m_20191_().m_82399_());
        }
        // The flag passed to the visuals is false for the two white colours.
        TechniqueVisuals.impacts(player.m_284548_(), start, move.m_82541_(), impacts, color() != 0xF4F4F4 && color() != 0xFFFFFF, m_20148_().getLeastSignificantBits() ^ f_19797_);
        if (!impacts.isEmpty()) playImpact(impacts.get(0));
        BlockHitResult hit = player.m_284548_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.MISS) { playImpact(hit.m_82450_()); m_146870_(); return; }
        m_146884_(end); travelled += move.m_82553_();
    }

    /**
     * Plays at most once per projectile, at the first impact reported; max shots are louder and
     * lower pitched.
     */
    private void playImpact(Vec3 at) {
        if (impactSoundPlayed) return;
        impactSoundPlayed = true;
        m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, AbilitySounds.SUKUNA_DISMANTLE_HIT.get(), SoundSource.PLAYERS,
                max() ? 1.0F : 0.8F, max() ? 0.88F : 1.0F);
    }

    @Override
    public boolean m_142391_() { return false; }
    @Override
    protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); }
    /**
     * A projectile restored from a tag is discarded at once; none of its flight state is written
     * to the tag.
     */
    @Override
    protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); m_146870_(); }
    /**
     * Forge's spawning packet lets clients create this custom entity.
     */
    @Override
    public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
