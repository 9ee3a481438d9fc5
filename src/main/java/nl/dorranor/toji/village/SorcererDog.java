/*
 * Summons a Wolf subclass for a SorcererHead owner and keeps it tied to that owner until it is
 * superseded or killed. initialize links the dog to its owner and stores protection flags in
 * persistent data. Each server tick, m_8107_ asks SocietyCompanions whether the dog is still the
 * owner's current companion and dissolves it if not. Otherwise it takes the owner's target and
 * draws summoning particles. A landed bite applies CursedBiteEffect and broadcasts BITE_EVENT so
 * biteTicks drives biteProgress. On m_6667_ a player killer's UUID is reported to the owner, or
 * recorded directly when no owner resolves.
 */
package nl.dorranor.toji.village;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class SorcererDog extends Wolf {
    public static final int CURSE_TICKS = 60;
    private static final byte BITE_EVENT = 61;
    private static final DustParticleOptions CURSE =
            new DustParticleOptions(new Vector3f(0.35f, 0.06f, 0.48f), 1.1f);
    private static final DustParticleOptions BLOOD =
            new DustParticleOptions(new Vector3f(0.65f, 0.015f, 0.025f), 0.9f);
    private static final DustParticleOptions FANG =
            new DustParticleOptions(new Vector3f(0.95f, 0.92f, 0.82f), 0.55f);

    private int summonTicks;
    /**
     * Set to 8 when BITE_EVENT arrives in m_7822_ and counted down in m_8107_, so it spans the
     * 8-tick arc that biteProgress reads.
     */
    private int biteTicks;

    public SorcererDog(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
        this.m_21530_();
    }

    public static AttributeSupplier.Builder attributes() {
        // The 8.0 here is the same figure that m_7105_ and m_7378_ pass again, so each path leaves
        // Attributes.f_22281_ at one value.
        return Wolf.m_30425_().m_22268_(Attributes.f_22281_, 8.0D);
    }

    @Override
    public void m_7105_(boolean tamed) {
        super.m_7105_(tamed);
        this.m_21051_(Attributes.f_22281_).m_22100_(8.0D);
    }

    /**
     * Call this right after construction; setting summonTicks to 30 starts the spiral in m_8107_.
     * The follow flag is written only here, while the hire flag is rewritten every tick.
     */
    public void initialize(SorcererHead owner) {
        this.m_21816_(owner.m_20148_());
        CursedCompanions.link(this, owner);
        this.getPersistentData().m_128379_("IsaFollowProtected", IsaCompanion.following(owner));
        this.getPersistentData().m_128379_("IsaHireProtected", IsaCompanion.hirer(owner) != null);
        this.m_7105_(true);
        this.m_146762_(0);
        this.m_30397_(DyeColor.RED);
        this.m_21153_(this.m_21233_());
        this.summonTicks = 30;
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.2D, true));
        f_21345_.m_25352_(3, new FollowOwnerGoal(this, 1.1D, 6.0F, 2.0F, false));
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.7D));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // The target selector filters only with JujutsuSorcerer.enemy; m_6779_ then also applies
        // the owner's hostile check through validTarget.
        f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(
                this, Mob.class, 10, true, false, JujutsuSorcerer::enemy));
    }

    @Override
    @Nullable
    public LivingEntity m_269323_() {
        // The owner is looked up by UUID on every call, so the result is null on the client,
        // without a stored UUID, when the entity is not a SorcererHead, or when m_6084_ is false.
        if (this.m_9236_() instanceof ServerLevel server && this.m_21805_() != null
                && server.m_8791_(this.m_21805_()) instanceof SorcererHead owner
                && owner.m_6084_()) return owner;
        return null;
    }

    /**
     * A null target is always rejected; without a resolved owner, the check falls back to
     * JujutsuSorcerer.enemy.
     */
    private boolean validTarget(LivingEntity target) {
        return target != null && (this.m_269323_() instanceof SorcererHead owner
                ? owner.hostile(target) : JujutsuSorcerer.enemy(target));
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // When protectedFollower is true, this returns true whatever the source is, and the
        // superclass is never consulted.
        return IsaCompanion.protectedFollower(this) || super.m_6673_(source);
    }

    @Override
    public boolean m_6779_(LivingEntity target) { return validTarget(target) && super.m_6779_(target); }

    @Override
    public void m_8107_() {
        if (this.m_9236_() instanceof ServerLevel server && this.m_6084_()) {
            // A dog that is no longer its owner's current companion dissolves.
            if (this.m_21805_() != null
                    && !SocietyCompanions.get(server).isCurrent(this.m_21805_(), this.m_20148_())) {
                // Returning here skips the rest of the tick, including super.m_8107_.
                this.dissolve();
                return;
            }
            if (this.m_269323_() instanceof SorcererHead owner) {
                this.getPersistentData().m_128379_("IsaHireProtected", IsaCompanion.hirer(owner) != null);
                CursedCompanions.tickPet(this, owner);
            }
            // A valid owner target always overrides the dog's own target; otherwise the dog keeps
            // its target only while it stays valid, and clears it when not.
            if (this.m_269323_() instanceof SorcererHead owner && validTarget(owner.m_5448_())) {
                this.m_6710_(owner.m_5448_());
            } else if (!validTarget(this.m_5448_())) {
                this.m_6710_(null);
            }
            // Three ambient particles every fifth tick of f_19797_.
            if (this.f_19797_ % 5 == 0) {
                server.m_8767_(CURSE, this.m_20185_(), this.m_20186_() + 0.6D, this.m_20189_(),
                        3, 0.45D, 0.4D, 0.45D, 0.015D);
            }
            if (this.summonTicks > 0) {
                if (this.summonTicks % 2 == 0) {
                    // Rings are drawn on even counts only, 30, 28, down to 2, giving 15 rings.
                    // Progress runs from 0 up to 28/30. Twelve points sit 30 degrees apart on a
                    // 0.8 radius circle, which turns two full revolutions while rising 1.4 blocks.
                    double progress = (30 - this.summonTicks) / 30.0D;
                    for (int index = 0; index < 12; index++) {
                        double angle = index * Math.PI / 6.0D + progress * Math.PI * 4.0D;
                        server.m_8767_(CURSE,
                                this.m_20185_() + Math.cos(angle) * 0.8D,
                                this.m_20186_() + progress * 1.4D,
                                this.m_20189_() + Math.sin(angle) * 0.8D, 1, 0, 0, 0, 0);
                    }
                }
                this.summonTicks--;
            }
        }
        // This sits outside the server check so that the client copy, set by BITE_EVENT, also
        // counts down.
        if (this.biteTicks > 0) this.biteTicks--;
        super.m_8107_();
    }

    public void dissolve() {
        if (this.m_9236_() instanceof ServerLevel server)
            server.m_8767_(CURSE, this.m_20185_(), this.m_20186_() + 0.6D, this.m_20189_(),
                    20, 0.4D, 0.4D, 0.4D, 0.03D);
        this.m_146870_();
    }

    public float biteProgress(float partial) {
        // With biteTicks at 8 the value is sin(pi)=0, at 4 it is 1, and at 0 it is 0 again. The
        // max(0, …) stops a partial tick from pushing the argument below zero.
        return (float) Math.sin(Math.PI
                * Math.max(0, biteTicks - partial) / 8.0D);
    }

    @Override
    public void m_7822_(byte event) {
        if (event == BITE_EVENT) biteTicks = 8;
        else super.m_7822_(event);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Validity is checked before the superclass attack, so an invalid target is never hit; the
        // curse and particles follow only a successful attack.
        if (!(target instanceof LivingEntity victim) || !validTarget(victim)
                || !super.m_7327_(target)) return false;
        CursedBiteEffect.apply(victim, this);
        if (this.m_9236_() instanceof ServerLevel server) {
            server.m_7605_(this, BITE_EVENT);
            Vec3 hit = victim.m_20191_().m_82399_();
            server.m_8767_(BLOOD, hit.f_82479_, hit.f_82480_, hit.f_82481_, 18, 0.25D, 0.25D, 0.25D, 0.07D);
            // A horizontal vector perpendicular to the line from the dog to the victim, 0.18 long,
            // which spaces the teeth across the bite.
            Vec3 across = new Vec3(victim.m_20189_() - this.m_20189_(), 0.0D,
                    this.m_20185_() - victim.m_20185_()).m_82541_().m_82490_(0.18D);
            for (int row : new int[] { -1, 1 })
                for (int tooth = -2; tooth <= 2; tooth++) {
                    // Five teeth from -2 to 2 in an upper and a lower row make 10 particles. Even
                    // teeth sit 0.20 from the hit centre and odd teeth 0.26, so tooth 1 in row 1
                    // is 0.26 above it.
                    Vec3 at = hit.m_82549_(across.m_82490_(tooth)).m_82520_(0.0D,
                            row * (0.20D + Math.abs(tooth) % 2 * 0.06D), 0.0D);
                    server.m_8767_(FANG, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
                }
            server.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12228_, SoundSource.NEUTRAL, 0.6F, 1.35F);
        }
        return true;
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Every player interaction is passed on.
        return InteractionResult.PASS;
    }

    @Override
    public boolean m_7848_(Animal other) { return false; }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.m_21051_(Attributes.f_22281_).m_22100_(8.0D);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Only the owner's current companion reports its death, so a superseded dog dies without a
        // record.
        if (this.m_9236_() instanceof ServerLevel server && this.m_21805_() != null
                && SocietyCompanions.get(server).isCurrent(this.m_21805_(), this.m_20148_())) {
            // A living source entity is preferred, with m_21232_ as the fallback.
            LivingEntity responsible = source.m_7639_() instanceof LivingEntity living
                    ? living : this.m_21232_();
            // A kill by a tamed animal with a player owner is credited to that player; any
            // non-player leaves killer null.
            if (responsible instanceof TamableAnimal animal
                    && animal.m_269323_() instanceof Player owner) responsible = owner;
            UUID killer = responsible instanceof Player player ? player.m_20148_() : null;
            // A loaded SorcererHead owner handles the kill itself; otherwise SocietyCompanions
            // records it for the stored owner UUID.
            if (this.m_269323_() instanceof SorcererHead owner)
                owner.companionKilled(this.m_20148_(), killer);
            else SocietyCompanions.get(server).record(this.m_21805_(), this.m_20148_(), killer);
        }
        // The superclass death logic runs in every case, reported or not.
        super.m_6667_(source);
    }
}
