/*
 * A horse bound by owner UUID to one MeidenlifeGuard, which it looks up on each server tick
 * through guard. The owner decides who may ride, scales incoming damage, is told when the horse
 * dies, and supplies the trample damage. While the owner rides fast, momentum builds through
 * MeidenTuning, and once speedFactor reaches 1.3 the enemies in the swept box are hit and pushed
 * once per charge. Wing spread and mouth position are exposed through PegasusMount with
 * partial-tick interpolation.
 */
package nl.dorranor.toji.village;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import nl.dorranor.toji.abilities.meidenlife.MeidenTuning;
import nl.dorranor.toji.abilities.meidenlife.PegasusMount;

/**
 * The Guard's mount: only its owning Guard may ride it, and it tramples enemies when charging at speed.
 */
public final class GuardHorse extends Horse implements PegasusMount {
    /**
     * Charge counter advanced by MeidenTuning.ramp each server tick; while it is below 60 the
     * trample set is emptied.
     */
    private int momentum;
    private float spread;
    private float oldSpread;
    /**
     * UUIDs already hit in the current charge, so each mob takes the hit at most once until
     * momentum falls below 60.
     */
    private final Set<UUID> charged = new HashSet<>();

    public GuardHorse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
        this.m_21530_();
    }

    @Override
    protected void m_8099_() {
        // No super call, so FloatGoal is the only goal and movement comes from the rider or from
        // navigation.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    /**
     * Call after spawning: records the guard's UUID as owner and reapplies the 30, 0.3 and 0.8
     * bases from GuardRegistration with health set to 30; a guard that has a restriction shares
     * its centre with radius 32.
     */
    public void initialize(MeidenlifeGuard guard) {
        this.m_30586_(guard.m_20148_());
        this.m_30651_(true);
        this.m_146762_(0);
        this.m_28464_(Variant.WHITE);
        this.m_21051_(Attributes.f_22276_).m_22100_(30.0D);
        this.m_21051_(Attributes.f_22279_).m_22100_(0.3D);
        this.m_21051_(Attributes.f_22288_).m_22100_(0.8D);
        this.m_21153_(30.0F);
        this.m_5853_(SoundSource.NEUTRAL);
        if (guard.m_21536_()) {
            this.m_21446_(guard.m_21534_(), 32);
        }
    }

    /**
     * Returns null on the client, when there is no owner UUID, or when the UUID doesn't resolve to
     * a MeidenlifeGuard in this level, so every caller null-checks.
     */
    public MeidenlifeGuard guard() {
        return this.m_9236_() instanceof ServerLevel level
                && this.m_21805_() != null
                && level.m_8791_(this.m_21805_()) instanceof MeidenlifeGuard guard
                ? guard : null;
    }

    public double speedFactor() {
        return MeidenTuning.speedFactor(this.momentum);
    }

    @Override
    public float wingSpread(final float partialTick) {
        return Mth.m_14179_(partialTick, this.oldSpread, this.spread);
    }

    @Override
    public Vec3 mouthPosition(final float partialTick) {
        // Interpolated head yaw points 1.04 blocks forward from a point 1.03 heights up; at height
        // 1.6 that point is 1.648 above the feet.
        float yaw = Mth.m_14189_(partialTick, this.f_20886_, this.f_20885_);
        return this.m_20318_(partialTick).m_82520_(0.0D, this.m_20206_() * 1.03D, 0.0D).m_82549_(Vec3.m_82498_(0.0F, yaw).m_82490_(1.04D));
    }

    @Override
    protected boolean m_7310_(final Entity passenger) {
        // Only the guard whose UUID is the owner may mount, and every other passenger is refused
        // before the inherited checks run.
        return passenger instanceof MeidenlifeGuard && passenger.m_20148_().equals(this.m_21805_())
                && super.m_7310_(passenger);
    }

    @Override
    public InteractionResult m_6071_(final Player player, final InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public boolean m_7848_(final Animal other) {
        return false;
    }

    @Override
    public boolean m_142535_(final float distance, final float damageMultiplier, final DamageSource source) {
        return false;
    }

    @Override
    public boolean m_6469_(final DamageSource source, final float amount) {
        MeidenlifeGuard owner = this.guard();
        // While the owner is glitter-protected, damage outside the tag is cut to 40%, so 10
        // becomes 4; tagged sources pass at full amount.
        return super.m_6469_(source, owner != null && owner.glitterProtected()
                && !source.m_269533_(DamageTypeTags.f_268738_) ? amount * 0.4F : amount);
    }

    @Override
    public void m_6667_(final DamageSource source) {
        MeidenlifeGuard owner = this.guard();
        if (owner != null) {
            // The owner is told before the inherited death handling runs.
            owner.horseDied(this);
        }
        super.m_6667_(source);
    }

    @Override
    public void m_8119_() {
        // The box is captured before super.tick moves the horse, so the sweep covers the whole
        // step.
        AABB previous = this.m_20191_();
        super.m_8119_();
        this.oldSpread = this.spread;
        // Spread eases toward 0 by 18% of the remainder each tick: 1.0 becomes 0.82, then about
        // 0.67.
        this.spread += (0.0F - this.spread) * 0.18F;
        if (this.m_9236_().f_46443_) {
            return;
        }
        MeidenlifeGuard owner = this.guard();
        // Without a resolvable owner, or when either entity has AI disabled, navigation is stopped
        // and nothing else runs.
        if (owner == null || this.m_21525_() || owner.m_21525_()) {
            this.m_21573_().m_26573_();
            return;
        }
        if (!owner.m_6084_()) {
            this.m_146870_();
            return;
        }

        // Trample enemies swept by the horse while charging at speed.
        boolean running = this.m_146895_() == owner && !this.m_21573_().m_26571_()
                && this.m_20184_().m_165925_() > 0.0025D;
        // Running needs the owner as rider, navigation still in progress and a squared horizontal
        // speed above 0.0025, that is over 0.05 blocks per tick.
        this.momentum = MeidenTuning.ramp(this.momentum, running);
        if (this.momentum < 60) {
            this.charged.clear();
        }
        // Trampling needs a running horse and a speed factor of at least 1.3 from the current
        // momentum.
        if (this.speedFactor() < 1.3D || !running) {
            return;
        }
        // The union of the old and new boxes, grown by 1 block sideways and 0.15 vertically,
        // catches mobs passed between ticks.
        AABB sweep = previous.m_82367_(this.m_20191_()).m_82377_(1.0D, 0.15D, 1.0D);
        for (LivingEntity mob : this.m_9236_().m_6443_(LivingEntity.class, sweep, VillageGuard::enemy)) {
            // One charge hits at most 48 distinct victims.
            if (this.charged.size() >= 48) {
                break;
            }
            if (this.charged.add(mob.m_20148_())) {
                // Damage is 10 plus the owner's attack damage attribute, and the owner is named as
                // the attacker.
                mob.m_6469_(this.m_269291_().m_269333_(owner), (float) (10.0D + owner.m_21133_(Attributes.f_22281_)));
                // Only the x and z parts of a 0.5-length vector pointing away from the horse are
                // used, plus 0.2 upward, so a mob well above or below is pushed less sideways.
                Vec3 push = mob.m_20182_().m_82546_(this.m_20182_()).m_82541_().m_82490_(0.5D);
                mob.m_20256_(mob.m_20184_().m_82520_(push.f_82479_, 0.2D, push.f_82481_));
                mob.f_19812_ = true;
            }
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
