/*
 * Maximum Purple as a stationary entity one block above its owner, which has no gravity. Its age
 * advances only on the server and is mirrored to clients through a synced value that sizes the
 * visual. The blast resolves once, at tick 6, and the entity is removed at tick 20. create
 * requires technique permission and a binding vow. It spawns first, then consumes the vow, and
 * grants fall protection. On resolution the blast damages living targets whose boxes reach the
 * sphere, carves terrain or only steams it, and hits the caster with backlash. Mimic copies have
 * no caster, keep their age in persistent data, and hand their resolution to MimicCopies.
 */
package nl.dorranor.toji.abilities.gojo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.combat.CeTechniques;
import nl.dorranor.toji.combat.TechniqueHit;
import nl.dorranor.toji.effects.TechniqueEffects;
import nl.dorranor.toji.origins.PowerOptions;
import nl.dorranor.toji.progression.BindingVows;

/** Maximum Purple: a stationary blast that grows, erases everything within {@link #RADIUS}
    at {@link #CONTACT_TICKS}, and fades out by {@link #LIFE_TICKS}. */
public final class MaxPurple extends Projectile {
    public static final double RADIUS = 18.75;
    public static final int CONTACT_TICKS = 6; // tick on which the blast resolves
    public static final int LIFE_TICKS = 20;   // total lifetime
    /**
     * Age mirrored to clients so visualRadius can animate there.
     */
    private static final EntityDataAccessor<Integer> AGE =
            SynchedEntityData.m_135353_(MaxPurple.class, EntityDataSerializers.f_135028_);
    /**
     * Set only by create, so mimic copies have no caster. It is not written by the save method
     * either.
     */
    private ServerPlayer caster;
    private boolean breakBlocks;
    private int age; // server-side authoritative

    public MaxPurple(EntityType<? extends MaxPurple> type, Level level) {
        super(type, level);
        f_19794_ = true;
        m_20242_(true);
    }

    /** Returns null when the blast cannot be cast or spawned. */
    public static MaxPurple create(ServerPlayer p) {
        if (!CeTechniques.permitted(p,
                new ResourceLocation("tojisurvival", "gojo_max_purple"))) {
            return null;
        }
        if (BindingVows.count(p) == 0) {
            p.m_5661_(Component.m_237115_(
                    "ability.tojisurvival.maximum_need_vow"), true);
            return null;
        }
        MaxPurple blast = new MaxPurple(TojiContent.MAX_PURPLE.get(), p.m_9236_());
        blast.caster = p;
        blast.m_5602_(p);
        blast.m_146884_(p.m_20182_().m_82520_(0, 1, 0));
        blast.breakBlocks = PowerOptions.affectBlocks(p);
        if (!p.m_284548_().m_7967_(blast)) return null;
        if (!BindingVows.consume(p)) { blast.m_146870_(); return null; }
        MaximumRecovery.grant(p);
        return blast;
    }

    /** Spawns a mimic copy of the blast for the given owner. */
    public static MaxPurple createCopy(LivingEntity owner, CompoundTag settings) {
        MaxPurple shot = new MaxPurple(TojiContent.MAX_PURPLE.get(), owner.m_9236_());
        shot.m_5602_(owner);
        shot.m_146884_(owner.m_20182_().m_82520_(0, 1, 0));
        shot.breakBlocks = settings.m_128471_("Blocks");
        MimicCopies.initialize(shot, settings, shot.m_20182_());
        owner.m_9236_().m_7967_(shot);
        return shot;
    }

    /**
     * Looks up the named damage type in the tojisurvival namespace and uses the owner as both the
     * direct and the causing entity.
     */
    public static DamageSource damageSource(ServerLevel level, String name,
                                            ServerPlayer owner) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(
                Registries.f_268580_, new ResourceLocation("tojisurvival", name));
        return new DamageSource(
                level.m_9598_().m_175515_(Registries.f_268580_)
                        .m_246971_(key), owner, owner);
    }

    /** Purple's configured damage scaled up for the maximum blast. */
    public static float damage() {
        return TojiConfig.GOJO_PURPLE_DAMAGE.get().floatValue() * 2 * 3
                * 1.25f;
    }

    /**
     * The scale rises linearly to 1 by tick 6, then falls to 0 at tick 20. For example, t = 3
     * gives 0.5 and t = 13 gives (20 - 13) / 14 = 0.5, so both give a radius of 9.375. Clients
     * read the synced age and the server reads its own field.
     */
    public double visualRadius(float partial) {
        float t = m_9236_().f_46443_ ? f_19804_.m_135370_(AGE) + partial : age + partial;
        double scale = t <= CONTACT_TICKS ? Math.min(1, t / CONTACT_TICKS)
                : Math.max(0, (LIFE_TICKS - t) / (float) (LIFE_TICKS - CONTACT_TICKS));
        return RADIUS * scale;
    }

    /**
     * Deals 80% of maximum health, 16 out of 20 for example, to players who are not in creative or
     * spectator mode. Absorption is zeroed first so it cannot soak the hit, and the finally block
     * restores it even if hurting throws.
     */
    public static void selfDamage(ServerPlayer p) {
        if (p.m_7500_() || p.m_5833_()) return;
        DamageSource source = damageSource(p.m_284548_(), "max_purple_backlash", p);
        float absorption = p.m_6103_();
        p.m_7911_(0);
        try { p.m_6469_(source, p.m_21233_() * 0.8f); }
        finally { p.m_7911_(absorption); }
    }

    /**
     * Does nothing without a caster in this level, so the code after that check can rely on the
     * caster being present.
     */
    private void explode() {
        if (MimicCopies.active(this)) {
            MimicCopies.maximum(this);
            return;
        }
        if (caster == null || caster.m_9236_() != m_9236_()) return;
        DamageSource source = damageSource(
                caster.m_284548_(), "max_purple", caster);
        // Stops a mob with several parts in range from being damaged once per part.
        Set<UUID> hit = new HashSet<>();
        for (Entity entity : m_9236_().m_45933_(this,
                this.m_20191_().m_82400_(RADIUS))) {
            Entity root = CombatTargets.root(entity);
            if (root == caster
                    || root instanceof Player player
                    && (player.m_7500_() || player.m_5833_())) continue;
            if (!(root instanceof LivingEntity victim)
                    || !PowerOptions.canHit(
                    caster, root, PowerOptions.Option.PURPLE)) continue;
            if (hit.contains(root.m_20148_())) continue;
            AABB box = entity.m_20191_();
            // The nearest point of the entity's box to the centre, found by clamping each axis
            // into the box.
            Vec3 closest = new Vec3(
                    Mth.m_14008_(this.m_20185_(), box.f_82288_, box.f_82291_),
                    Mth.m_14008_(this.m_20186_(), box.f_82289_, box.f_82292_),
                    Mth.m_14008_(this.m_20189_(), box.f_82290_, box.f_82293_));
            // Only targets whose box reaches into the sphere are hit.
            if (closest.m_82557_(this.m_20182_())
                    > RADIUS * RADIUS) continue;
            hit.add(root.m_20148_());
            TechniqueHit.hurt("max_purple", TechniqueHit.settings(
                    "max_purple", 3, true, breakBlocks, false, damage()),
                    () -> GojoDamageContext.hurt(victim, source,
                            () -> victim instanceof EnderDragon dragon
                                    ? dragon.m_31120_(dragon.f_31080_, source, damage())
                                    : victim.m_6469_(source, damage())));
        }
        // Carve terrain when allowed, otherwise only steam the area.
        if (breakBlocks) {
            carve();
        } else {
            PurpleSteam.touch((ServerLevel) m_9236_(), m_20182_(), m_20182_(),
                    RADIUS, new HashSet<>(), new HashSet<>(), f_19796_, 600);
        }
        // The caster takes backlash damage.
        if (caster.m_6084_()) selfDamage(caster);
        TechniqueEffects.shake(caster, 2, 20);

        AbilitySounds.play(caster, AbilitySounds.MAX_PURPLE_BLAST, 0.8f, 1);
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), AbilitySounds.MAX_PURPLE_HISS.get(),
                SoundSource.PLAYERS, 0.22f, 1);
    }

    /** Matches hitbox reach when block breaking is enabled. */
    private void carve() {
        // start == end makes the sweep a sphere of radius 18.75, about 27,600 cells, which stays
        // below the 32,768 budget. With a null velocity the sweep erases at the maximum level and
        // records each removed block.
        List<PurpleSteam.DestroyedBlock> destroyed = new ArrayList<>();
        GojoTerrain.sweep(caster, m_20182_(), m_20182_(), RADIUS, 32_768, null,
                (pos, state) -> destroyed.add(
                        new PurpleSteam.DestroyedBlock(pos, state)), true);
        Map<Long, List<PurpleSteam.DestroyedBlock>> tiles = new LinkedHashMap<>();
        for (PurpleSteam.DestroyedBlock block : destroyed) {
            // floorDiv keeps negative coordinates in the correct tile. For example, x = -1 falls
            // in tile -1, not 0. The tile pair is packed into a single long.
            long tile = ChunkPos.m_45589_(Math.floorDiv(block.pos().m_123341_(), 4),
                    Math.floorDiv(block.pos().m_123343_(), 4));
            // The LinkedHashMap keeps tiles in the order of their first removed block.
            tiles.computeIfAbsent(tile, k -> new ArrayList<>()).add(block);
        }
        // Seed steam per 4x4 column tile, sharing the survey sets across tiles.
        HashSet<BlockPos> surveyed = new HashSet<>();
        HashSet<Long> cells = new HashSet<>();
        for (List<PurpleSteam.DestroyedBlock> section : tiles.values()) {
            PurpleSteam.seed(caster.m_284548_(), section, surveyed, cells,
                    f_19796_, 600);
        }
    }

    /**
     * Age starts at 0 on both sides.
     */
    @Override protected void m_8097_() { f_19804_.m_135372_(AGE, 0); }
    /**
     * Spawning goes through Forge's spawn packet, so clients construct this modded entity.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); }
    /**
     * Blocks that have no mimic copy data in ForgeData are discarded after loading, because the
     * caster is not restored.
     */
    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Only mimic copies survive being reloaded.
        if (!tag.m_128469_("ForgeData").m_128441_("TojiMimicCopy")) m_146870_();
    }

    /**
     * Only the server advances the age, and clients just read the synced value.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        if (MimicCopies.active(this)) {
            // A copy whose owner is gone is removed before it can resolve.
            if (MimicCopies.owner(this) == null) { m_146870_(); return; }
            // Resumes from the age saved in the copy data, so a reloaded copy does not restart its
            // timeline.
            age = Math.max(age, getPersistentData().m_128469_("TojiMimicCopy").m_128451_("Age"));
        }
        f_19804_.m_135381_(AGE, ++age);
        if (MimicCopies.active(this)) getPersistentData().m_128469_("TojiMimicCopy").m_128405_("Age", age);
        // The age rises by exactly one per tick, so the blast resolves exactly once, on tick 6.
        if (age == CONTACT_TICKS) explode();
        if (age >= LIFE_TICKS) m_146870_();
    }

}
