/*
 * Drives a fire projectile in two modes: a player shot from launch, and a boss shot from
 * launchBoss, which sets a non-zero bossDamage. On the server, each tick moves the shot by its
 * whole velocity, emits particles and flight sounds, and on a non-miss ray hit calls explode or
 * bossExplode. Both blasts damage living roots in a radius, carve a crater nearest-first up to a
 * cap, and scatter flames. After that the shot stays still, runs aftershocks at ages 10 and 20
 * from blastVictims, and is discarded after 40 (boss) or 156 (player) ticks.
 */
package nl.dorranor.toji.abilities.cursed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.abilities.gojo.MaxPurple;
import nl.dorranor.toji.effects.TechniqueEffects;
import nl.dorranor.toji.effects.TechniqueTerrain;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerOptions;
import nl.dorranor.toji.visuals.TechniqueVisuals;

/**
 * Maximum Fuga: flies in a straight line, explodes on impact, then follows up with two
 * aftershocks and scattered flames.
 */
public final class FugaProjectile extends Projectile implements ItemSupplier {
    /**
     * Maps each victim to the full blast damage that explode computed. Each of the two aftershocks
     * deals a quarter of it. The linked map keeps blast order, and bossExplode never fills it, so
     * boss aftershocks deal no damage.
     */
    private final Map<UUID, Float> blastVictims = new LinkedHashMap<>();
    private boolean exploded;
    /**
     * Captured at launch; explode also rechecks the player's option at blast time, so both must
     * hold to carve.
     */
    private boolean blocks;
    /**
     * Multiplies the 60 base damage; loading clamps it to the range 1 to 1.5.
     */
    private float strength = 1f;
    /**
     * Counts flight ticks, then is reset to 0 by the blast and counts the post-blast lifetime.
     */
    private int age;
    // Boss-cast mode: a non-zero bossDamage switches to the boss flight and blast.
    private float bossDamage;
    /**
     * Fraction of bossDamage still dealt at exactly bossRadius; the falloff between centre and
     * edge is linear.
     */
    private float bossEdge;
    private double bossRadius;
    /**
     * Radius of the sphere of blocks offered to techniqueCut.
     */
    private double bossCarve;
    private int bossFire;
    /**
     * Maximum number of successful cuts; failed cuts do not use it up.
     */
    private int bossBudget;

    public FugaProjectile(EntityType<? extends FugaProjectile> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    /**
     * The shot starts 0.8 look-lengths out and gets 1.45 look-lengths of velocity, all of which
     * the flight adds each tick. The launch sound plays only if the level accepted the entity.
     */
    public static void launch(ServerPlayer player, Vec3 look) {
        FugaProjectile shot = new FugaProjectile(TojiContent.FUGA.get(), player.m_9236_());
        shot.m_5602_(player);
        shot.m_146884_(player.m_146892_().m_82549_(look.m_82490_(0.8)));
        shot.m_20256_(look.m_82490_(1.45));
        shot.blocks = PowerOptions.cursedBreaksBlocks(player);
        shot.strength = CursedAbility.power(player);
        if (player.m_284548_().m_7967_(shot)) {
            AbilitySounds.play(player, AbilitySounds.FUGA_FLAME, 1f, 1f);
        }
    }

    @Override protected void m_8097_() {}
    @Override public ItemStack m_7846_() { return new ItemStack(Items.f_42613_); }

    /**
     * Hit filter passed to the ray check in both flight methods, so it decides what stops the
     * shot. In boss mode the caster decides about the target's combat root. In player mode the
     * target is checked against the owner's origin enemy option.
     */
    @Override
    protected boolean m_5603_(Entity target) {
        // Boss-cast shots hit only what the caster allows.
        if (bossDamage > 0f) {
            return super.m_5603_(target)
                    && target != m_19749_()
                    && m_19749_() instanceof BossTechniqueCaster caster
                    && CombatTargets.root(target) instanceof LivingEntity live
                    && caster.techniqueCanHit(live);
        }
        return super.m_5603_(target)
                && m_19749_() instanceof ServerPlayer player
                && PowerOptions.canHit(player, target, PowerOptions.enemyOption(OriginState.origin(player)));
    }

    /**
     * Returns null when the caster is not a BossTechniqueCaster or the spawn fails, so callers
     * must handle null. The direction is normalized before scaling, so speed is the distance per
     * tick whatever the direction's length. A damage of zero or less leaves boss mode off.
     */
    public static FugaProjectile launchBoss(LivingEntity caster, Vec3 from, Vec3 direction, float damage,
            float edge, double radius, double carve, double speed, int fireSeconds, int budget) {
        if (!(caster instanceof BossTechniqueCaster)) return null;
        FugaProjectile shot = new FugaProjectile(TojiContent.FUGA.get(), caster.m_9236_());
        shot.m_5602_(caster);
        shot.bossDamage = damage;
        shot.bossEdge = edge;
        shot.bossRadius = radius;
        shot.bossCarve = carve;
        shot.bossFire = fireSeconds;
        shot.bossBudget = budget;
        shot.m_146884_(from);
        shot.m_20256_(direction.m_82541_().m_82490_(speed));
        if (!caster.m_9236_().m_7967_(shot)) return null;
        caster.m_9236_().m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                AbilitySounds.FUGA_FLAME.get(), SoundSource.HOSTILE, 1.4f, 0.9f);
        return shot;
    }

    private void bossFlight(ServerLevel level) {
        age++;
        // Boss shots live 120 ticks and end early once the owner is gone, dead, in another level,
        // or the block at the shot fails the m_46805_ check.
        if (age > 120 || !(m_19749_() instanceof LivingEntity owner)
                || !(owner instanceof BossTechniqueCaster caster)
                || !owner.m_6084_() || owner.m_9236_() != level || !level.m_46805_(m_20183_())) {
            m_146870_();
            return;
        }
        HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        if (hit.m_6662_() != HitResult.Type.MISS) {
            // Snaps to the hit point first, so the blast, crater and flames centre on the impact
            // rather than the previous position.
            m_146884_(hit.m_82450_());
            bossExplode(level, owner, caster);
            return;
        }
        m_146884_(m_20182_().m_82549_(m_20184_()));
        level.m_8767_(ParticleTypes.f_123744_, m_20185_(), m_20186_(), m_20189_(), 5, 0.3, 0.3, 0.3, 0.03);
        level.m_8767_(ParticleTypes.f_123762_, m_20185_(), m_20186_(), m_20189_(), 3, 0.2, 0.2, 0.2, 0.02);
        // The flight sound plays at ages 8, 14, 20 and so on, every 6 ticks.
        if (age >= 8 && (age - 8) % 6 == 0) {
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), AbilitySounds.FUGA_FLIGHT.get(),
                    SoundSource.HOSTILE, 0.5f, 0.9f);
        }
    }

    private void bossExplode(ServerLevel level, LivingEntity owner, BossTechniqueCaster caster) {
        TechniqueVisuals.blast(level, m_20182_(), m_20184_().m_82541_(), m_20148_().getLeastSignificantBits());
        exploded = true;
        // Resetting age makes it count the post-blast lifetime that the tick method checks.
        age = 0;
        m_20256_(Vec3.f_82478_);
        m_6842_(true);

        // Several hit entities can resolve to one root, so the set makes sure each root is damaged
        // once.
        Set<UUID> seen = new HashSet<>();
        for (Entity hit : level.m_45933_(this, m_20191_().m_82400_(bossRadius))) {
            Entity target = CombatTargets.root(hit);
            if (!(target instanceof LivingEntity living) || !seen.add(target.m_20148_())
                    || living == owner || !caster.techniqueCanHit(living)) continue;
            double distance = living.m_20191_().m_82399_().m_82554_(m_20182_());
            // The box inflate reaches further at its corners than bossRadius, so this keeps the
            // blast spherical.
            if (distance > bossRadius) continue;
            // Damage falls off linearly from bossDamage to bossDamage times bossEdge. For example,
            // damage 40, edge 0.25, radius 10 and distance 6 give 40 × (1 − 0.75 × 0.6) = 22.
            float damage = bossDamage * (float) (1.0 - (1.0F - bossEdge) * distance / bossRadius);
            if (caster.techniqueHit(living, damage, this, BossTechniqueCaster.HIT_FUGA)) {
                living.m_20254_(bossFire);
                // The push is scaled by one minus this attribute clamped to 0..1, so a value of 1
                // cancels it. Fire and the push apply only when techniqueHit reports a hit.
                double res = 1.0 - Mth.m_14008_(living.m_21133_(Attributes.f_22278_), 0.0, 1.0);
                living.m_5997_((living.m_20185_() - m_20185_()) * 0.16 * res, 0.75 * res, (living.m_20189_() - m_20189_()) * 0.16 * res);
                living.f_19864_ = true;
            }
        }
        // Scales particles, shake and shake range down for radii under 12. For example, radius 6
        // gives size 0.5, 70 particles, shake strength 0.65 and a threshold of 1024.
        float size = (float) Math.min(1.0, bossRadius / 12.0);
        level.m_8767_(ParticleTypes.f_123812_, m_20185_(), m_20186_(), m_20189_(), 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123744_, m_20185_(), m_20186_(), m_20189_(), Math.round(140 * size), 9 * size, 5 * size, 9 * size, 0.15);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), AbilitySounds.FUGA_EXPLOSION.get(), SoundSource.HOSTILE, 1.6f, 0.92f);
        for (ServerPlayer viewer : level.m_6907_()) {
            if (viewer.m_20280_(this) < 4096.0F * size * size) TechniqueEffects.shake(viewer, 1.3f * size, 20);
        }

        // Scans the bounding cube, keeps blocks inside the carve sphere that are not skipped, then
        // sorts them nearest first so a small budget still cuts from the centre out.
        int span = (int) Math.ceil(bossCarve);
        ArrayList<BlockPos> crater = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(m_20183_().m_7918_(-span, -span, -span),
                m_20183_().m_7918_(span, span, span))) {
            if (Vec3.m_82512_(pos).m_82557_(m_20182_()) > bossCarve * bossCarve) continue;
            if (level.m_8055_(pos).m_60795_()) continue;
            crater.add(pos.m_7949_());
        }
        crater.sort(Comparator.comparingDouble(pos -> Vec3.m_82512_(pos).m_82557_(m_20182_())));
        int cuts = 0;
        for (BlockPos pos : crater) {
            if (cuts >= bossBudget) break;
            // The flag is true on every twelfth successful cut (counts 0, 12, 24 and so on).
            if (caster.techniqueCut(pos, cuts % 12 == 0)) cuts++;
        }
        int fires = 0;
        // Flames go on a disc of radius 14 (196 = 14²). About one column in four is tried, up to
        // 120 flames.
        for (int dx = -14; dx <= 14 && fires < 120; dx++) {
            for (int dz = -14; dz <= 14 && fires < 120; dz++) {
                if (dx * dx + dz * dz > 196 || f_19796_.m_188503_(4) != 0) continue;
                // Each chosen column scans down from 6 above to 8 below and ignites the first open
                // spot whose lower block has a full upward face. It stops at the first position
                // that fails the m_46805_ check.
                for (int dy = 6; dy >= -8; dy--) {
                    BlockPos pos = m_20183_().m_7918_(dx, dy, dz);
                    if (!level.m_46805_(pos)) break;
                    if (level.m_8055_(pos).m_60795_()
                            && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
                        caster.techniqueIgnite(pos);
                        fires++;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything after the base tick runs only on the server; clients just keep the base
        // behaviour.
        if (!(m_9236_() instanceof ServerLevel level)) return;
        if (exploded) {
            // An exploded shot is held in place while the aftershocks and the lifetime count run.
            m_20256_(Vec3.f_82478_);
            if (age == 10 || age == 20) aftershock(level);
            age++;
            if (age > (bossDamage > 0f ? 40 : 156)) m_146870_();
            return;
        }
        if (bossDamage > 0f) {
            bossFlight(level);
            return;
        }
        age++;
        // Player shots live 100 ticks and end if the owner is not a server player in this level,
        // or the position fails the m_46805_ check.
        if (age > 100 || !(m_19749_() instanceof ServerPlayer player)
                || player.m_9236_() != level || !level.m_46805_(m_20183_())) {
            m_146870_();
            return;
        }
        HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        if (hit.m_6662_() != HitResult.Type.MISS) {
            m_146884_(hit.m_82450_());
            explode(player, level);
            return;
        }
        m_146884_(m_20182_().m_82549_(m_20184_()));
        level.m_8767_(ParticleTypes.f_123744_, m_20185_(), m_20186_(), m_20189_(), 4, 0.3, 0.3, 0.3, 0.03);
        level.m_8767_(ParticleTypes.f_123762_, m_20185_(), m_20186_(), m_20189_(), 4, 0.2, 0.2, 0.2, 0.02);
        // The flight sound plays every 6 ticks from age 8, at lower volume than in boss mode.
        if (age >= 8 && (age - 8) % 6 == 0) {
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), AbilitySounds.FUGA_FLIGHT.get(), SoundSource.PLAYERS, 0.4f, 1.0f);
        }
    }

    private void explode(ServerPlayer player, ServerLevel level) {
        TechniqueVisuals.blast(level, m_20182_(), m_20184_().m_82541_(), m_20148_().getLeastSignificantBits());
        exploded = true;
        age = 0;
        m_20256_(Vec3.f_82478_);
        m_6842_(true); // hidden at rest; the aftershocks play out, then it discards

        DamageSource source = MaxPurple.damageSource(level, "fuga", player);
        Set<UUID> hitEntities = new HashSet<>();
        // Core blast reaches 20 blocks.
        for (Entity hit : level.m_45933_(this, m_20191_().m_82400_(20))) {
            Entity target = CombatTargets.root(hit);
            if (!(target instanceof LivingEntity living) || !hitEntities.add(target.m_20148_())
                    || living == player
                    || !PowerOptions.canHit(player, living, PowerOptions.enemyOption(OriginState.origin(player)))) continue;
            double dist = living.m_20191_().m_82399_().m_82554_(m_20182_());
            if (dist > 20) continue;
            // The damage factor falls with distance over 28 blocks and is floored at 0.35, which
            // is reached beyond 18.2 blocks. At strength 1 and distance 14 this gives 30: 15 now
            // and 7.5 from each aftershock. At distance 20 it gives 21.
            float damage = 60f * strength * (float) Math.max(0.35, 1.0 - dist / 28.0);
            // The damage is recorded before the hurt call, so a victim whose first hit fails still
            // gets aftershocks.
            blastVictims.put(living.m_20148_(), damage);
            if (living.m_6469_(source, damage * 0.5f)) { // half now, the two aftershocks deal the rest
                living.m_20254_(16);
                living.m_5997_((living.m_20185_() - m_20185_()) * 0.24, 0.9, (living.m_20189_() - m_20189_()) * 0.24);
            }
        }

        level.m_8767_(ParticleTypes.f_123812_, m_20185_(), m_20186_(), m_20189_(), 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123744_, m_20185_(), m_20186_(), m_20189_(), 120, 10, 6, 10, 0.15);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), AbilitySounds.FUGA_EXPLOSION.get(), SoundSource.PLAYERS, 1.35f, 1f);
        // Viewers are shaken only while the distance value is below 4096.
        for (ServerPlayer viewer : level.m_6907_()) {
            if (viewer.m_20280_(this) < 4096.0) TechniqueEffects.shake(viewer, 1.2f, 18);
        }

        // Carve a 12-block sphere when block breaking is enabled.
        boolean crater = blocks && PowerOptions.cursedBreaksBlocks(player);
        if (crater) {
            ArrayList<BlockPos> list = new ArrayList<>();
            // The list holds the cube positions inside a radius-12 sphere (144 = 12²), sorted
            // nearest first. It cuts at most 3600 blocks, skipping unloaded positions, states the
            // two checks reject, and blocks TechniqueTerrain forbids.
            for (BlockPos pos : BlockPos.m_121940_(m_20183_().m_7918_(-12, -12, -12),
                    m_20183_().m_7918_(12, 12, 12))) {
                if (Vec3.m_82512_(pos).m_82557_(m_20182_()) <= 144) list.add(pos.m_7949_());
            }
            list.sort(Comparator.comparingDouble(pos ->
                    Vec3.m_82512_(pos).m_82557_(m_20182_())));
            int cut = 0;
            for (BlockPos pos : list) {
                if (cut >= 3600) break;
                if (!level.m_46805_(pos)) continue;
                var state = level.m_8055_(pos);
                if (state.m_60795_() || state.m_155947_()
                        || !TechniqueTerrain.allowed(player, pos, state)) continue;
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                cut++;
            }
        }
        // Scatter cursed flames over open air around the blast.
        int fires = 0;
        // Flames go on a disc of radius 18 (324 = 18²). About one column in five is tried, up to
        // 160 flames. Each column takes the first position from 10 above to 14 below that passes
        // the state, flame and terrain checks.
        for (int dx = -18; dx <= 18 && fires < 160; dx++) {
            for (int dz = -18; dz <= 18 && fires < 160; dz++) {
                if (dx * dx + dz * dz > 324 || f_19796_.m_188503_(5) != 0) continue;
                for (int dy = 10; dy >= -14; dy--) {
                    BlockPos pos = m_20183_().m_7918_(dx, dy, dz);
                    if (!level.m_46805_(pos)) break;
                    var state = level.m_8055_(pos);
                    var flame = TojiContent.CURSED_FLAME.get().m_49966_();
                    if (state.m_60795_() && flame.m_60710_(level, pos)
                            && TechniqueTerrain.allowed(player, pos, state)) {
                        level.m_7731_(pos, flame, 3);
                        fires++;
                        break;
                    }
                }
            }
        }
    }

    /** Secondary shockwaves: a quarter of each victim's blast damage, ignoring the hurt cooldown. */
    private void aftershock(ServerLevel level) {
        // Does nothing unless the owner is a live server player in this level. Victims farther
        // than 24 blocks (576 = 24²) or no longer hittable are skipped.
        if (!(m_19749_() instanceof ServerPlayer player) || !player.m_6084_() || player.m_9236_() != level) return;
        DamageSource source = MaxPurple.damageSource(level, "fuga", player);
        for (var entry : blastVictims.entrySet()) {
            Entity entity = level.m_8791_(entry.getKey());
            if (!(entity instanceof LivingEntity living) || !living.m_6084_()
                    || living.m_20182_().m_82557_(m_20182_()) > 576) continue;
            if (!PowerOptions.canHit(player, living, PowerOptions.enemyOption(OriginState.origin(player)))) continue;
            int invulnerable = living.f_19802_;
            living.f_19802_ = 0; // a second wave must not be eaten by i-frames
            // The finally block restores the saved invulnerability value even if the hurt call
            // throws.
            try { living.m_6469_(source, entry.getValue() * 0.25f); } finally { living.f_19802_ = invulnerable; }
        }
        level.m_8767_(ParticleTypes.f_123744_, m_20185_(), m_20186_(), m_20189_(), 40, 10, 4, 10, 0.06);
    }

    @Override public boolean m_142391_() { return false; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // The boss fields and blastVictims are not saved. A reloaded shot therefore has bossDamage
        // 0, runs the player paths, and its aftershocks deal no damage.
        super.m_7380_(tag);
        tag.m_128379_("Blocks", blocks);
        tag.m_128379_("Exploded", exploded);
        tag.m_128350_("Strength", strength);
        tag.m_128405_("Age", age);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        blocks = tag.m_128471_("Blocks");
        exploded = tag.m_128471_("Exploded");
        // The clamp keeps a loaded strength between 1 and 1.5 whatever the tag holds.
        strength = Math.max(1f, Math.min(1.5f, tag.m_128457_("Strength")));
        age = tag.m_128451_("Age");
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
