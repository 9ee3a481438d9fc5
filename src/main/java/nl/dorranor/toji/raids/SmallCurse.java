/*
 * Runs a small flying curse in one of two modes, chosen by a persistent ShrineCurse flag. A
 * summoned curse takes its caster, raid id and 600-tick lifetime from initialize and follows its
 * caster's target each server tick. It dissolves and frees its lease when the caster has been gone
 * over 20 ticks, its lifetime ends, or its raid is missing or finished. A shrine curse gets a
 * player and altar from initializeShrine, stays near the altar and hunts that player only while
 * they are nearby. Successful melee hits in either mode apply the cursed bite effect.
 */
package nl.dorranor.toji.raids;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import nl.dorranor.toji.village.CursedBiteEffect;

import org.joml.Vector3f;

/** Short-lived curse summoned by a CurseUser, or bound to a shrine altar to hunt one player. */
public final class SmallCurse extends Vex {
    /**
     * UUID of the summoning CurseUser, looked up every tick. It is null for shrine curses.
     */
    private UUID ownerId;
    /**
     * Game time at which a summoned curse dissolves, set 600 ticks after initialize.
     */
    private long expiresAt;
    /**
     * Raid id copied from the owner, or -1 if it had none. Any non-negative id ties the curse's
     * life to that raid.
     */
    private int raidId = -1;
    /**
     * Counts consecutive ticks without a living owner and resets when the owner is found. Not
     * saved.
     */
    private int missingOwnerTicks;

    /**
     * Clears the main-hand slot.
     */
    public SmallCurse(EntityType<? extends Vex> type, Level level) { super(type, level); this.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_); }
    public static AttributeSupplier.Builder attributes() { return Vex.m_34040_().m_22268_(Attributes.f_22276_, 4).m_22268_(Attributes.f_22281_, 2); }
    /**
     * Copies owner, raid and lifetime from the caster, anchors its bound position at the caster
     * and sets health to 4. summon calls this before adding the curse to the world.
     */
    public void initialize(CurseUser owner) { this.ownerId = owner.m_20148_(); this.m_33994_(owner); this.m_34033_(owner.m_20183_()); this.raidId = owner.m_37885_() == null ? -1 : owner.m_37885_().m_37781_(); this.expiresAt = this.m_9236_().m_46467_() + 600; this.m_21153_(4); }
    public UUID casterId() { return this.ownerId; }

    /**
     * Shrine curses skip the normal despawn check; summoned ones keep it.
     */
    @Override public void m_6043_() { if (!this.getPersistentData().m_128471_("ShrineCurse")) super.m_6043_(); }
    /** Binds this curse to an altar and makes it target the given player. */
    public void initializeShrine(ServerPlayer player, BlockPos altar) {
        CompoundTag data = this.getPersistentData();
        data.m_128379_("ShrineCurse", true);
        data.m_128362_("ShrinePlayer", player.m_20148_());
        // The altar position is packed into a long here and unpacked on every tick.
        data.m_128356_("ShrineAltar", altar.m_121878_());
        // Anchors the curse at the altar, keeps it from despawning, and starts it at full health.
        this.m_34033_(altar);
        this.m_21530_();
        this.m_6710_(player);
        this.m_21153_(this.m_21233_());
    }
    @Override public boolean m_7307_(Entity other) { return other instanceof Raider || other instanceof SmallCurse || super.m_7307_(other); }
    @Override public boolean m_6779_(LivingEntity target) { return !this.m_7307_(target) && super.m_6779_(target); }
    @Override public boolean m_7327_(Entity target) {
        // The bite applies only when the target is living, not an ally, and the parent attack
        // succeeds.
        if (target instanceof LivingEntity living && !this.m_7307_(living) && super.m_7327_(target)) {
            CursedBiteEffect.apply(living, this); return true;
        }
        return false;
    }
    /**
     * Server ticks use shrine or summoned handling. The parent tick still runs afterwards, except
     * when a summoned curse dissolves first.
     */
    @Override public void m_8119_() {
        if (this.m_9236_() instanceof ServerLevel world) {
            if (this.getPersistentData().m_128471_("ShrineCurse")) {
                CompoundTag data = this.getPersistentData();
                // The player is looked up by saved UUID among online server players, so an offline
                // player gives null.
                ServerPlayer player = data.m_128403_("ShrinePlayer") ? world.m_7654_().m_6846_().m_11259_(data.m_128342_("ShrinePlayer")) : null;
                BlockPos altar = BlockPos.m_122022_(data.m_128454_("ShrineAltar"));
                this.m_34033_(altar);
                // Active only outside peaceful difficulty, with the player alive, not spectating,
                // in this world, and within 32 blocks of the altar (squared 1024).
                boolean active = world.m_46791_() != Difficulty.PEACEFUL && player != null && player.m_6084_() && !player.m_5833_() && player.m_9236_() == world
                        && player.m_20275_(altar.m_123341_(), altar.m_123342_(), altar.m_123343_()) < 32 * 32;
                // An inactive shrine curse has its AI switched off and drops its target.
                this.m_21557_(!active);
                if (active) this.m_6710_(player); else this.m_6710_(null);
                // Teleport back above the altar when it has strayed more than 16 blocks away.
                if (this.m_20275_(altar.m_123341_() + 0.5, altar.m_123342_() + 1.5, altar.m_123343_() + 0.5) > 16 * 16)
                    this.m_6027_(altar.m_123341_() + 0.5, altar.m_123342_() + 2, altar.m_123343_() + 0.5);
                if (this.f_19797_ % 10 == 0) world.m_8767_(new DustParticleOptions(new Vector3f(0.48F,0.08F,0.65F),0.7F), this.m_20185_(),this.m_20186_()+0.3,this.m_20189_(),2,0.15,0.15,0.15,0.01);
                super.m_8119_(); return;
            }
            // A living caster renews ownership, resets the missing count and hands over its
            // current target if this curse may attack it.
            Entity caster = this.ownerId == null ? null : world.m_8791_(this.ownerId);
            if (caster instanceof CurseUser user && user.m_6084_()) { this.m_33994_(user); this.missingOwnerTicks = 0; if (user.m_5448_() != null && this.m_6779_(user.m_5448_())) this.m_6710_(user.m_5448_()); }
            // Dissolve once the owner has been missing or dead for more than 20 ticks.
            else if (++this.missingOwnerTicks > 20) { this.dissolve(); return; }
            // An id of -1 skips the lookup, so curses summoned outside a raid end only by time or
            // by losing their owner.
            Raid raid = this.raidId < 0 ? null : world.m_8905_().m_37958_(this.raidId);
            // Dissolve when the lifetime runs out or the raid it belongs to has ended.
            if (world.m_46467_() >= this.expiresAt || this.raidId >= 0 && (raid == null || raid.m_37706_() || raid.m_37762_())) { this.dissolve(); return; }
            if (this.f_19797_ % 10 == 0) world.m_8767_(new DustParticleOptions(new Vector3f(0.48F,0.08F,0.65F),0.7F), this.m_20185_(),this.m_20186_()+0.3,this.m_20189_(),2,0.15,0.15,0.15,0.01);
        }
        super.m_8119_();
    }
    /**
     * Shows a puff and frees this curse's lease on the server, then discards the entity. Used by
     * summon's rollback and by the tick checks.
     */
    public void dissolve() { if (this.m_9236_() instanceof ServerLevel world) { world.m_8767_(ParticleTypes.f_123762_, this.m_20185_(),this.m_20186_()+0.3,this.m_20189_(),8,0.15,0.2,0.15,0.015); SocietyRaidData.get(world).release(this.m_20148_()); } this.m_146870_(); }
    /**
     * Death also frees the lease, so the raid data lets go of the curse whether it dies or
     * dissolves.
     */
    @Override public void m_6667_(DamageSource source) { if (this.m_9236_() instanceof ServerLevel world) SocietyRaidData.get(world).release(this.m_20148_()); super.m_6667_(source); }
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); if (this.ownerId != null) tag.m_128362_("CurseOwner", this.ownerId); tag.m_128356_("CurseExpires", this.expiresAt); tag.m_128405_("CurseRaid", this.raidId); }
    /**
     * Owner loads as null when the key is absent; expiry and raid id are read directly.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); this.ownerId = tag.m_128403_("CurseOwner") ? tag.m_128342_("CurseOwner") : null; this.expiresAt = tag.m_128454_("CurseExpires"); this.raidId = tag.m_128451_("CurseRaid"); }
}
