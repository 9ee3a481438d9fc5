/*
 * Horse bound to a Meidenlife sorcerer through a UUID: initialize stores the owner and fixed
 * attributes, and sorcerer() resolves that UUID for every later check. Each server tick, momentum
 * ramps while the owner rides along an active path. Once the speed factor reaches 1.3, enemies
 * swept by the moving bounding box are damaged and pushed, each at most once per charge. Wing
 * spread only decays here and is interpolated per partial tick for PegasusMount.
 */
package nl.dorranor.toji.village;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import nl.dorranor.toji.abilities.meidenlife.MeidenTuning;
import nl.dorranor.toji.abilities.meidenlife.PegasusMount;

/** Mount owned by a Meidenlife sorcerer; only its owner may ride it, and at full speed it tramples enemies. */
public final class SorcererHorse extends Horse implements PegasusMount {
    /**
     * Fed back into MeidenTuning.ramp every server tick; falling below 60 empties charged, which
     * starts a new charge.
     */
    private int momentum;
    /**
     * spread keeps 82% of its value each tick (1.0, 0.82, 0.6724, ...); oldSpread holds the
     * previous tick's value for interpolation.
     */
    private float spread, oldSpread;
    /**
     * UUIDs already trampled during the current charge; the tick loop stops adding at 48.
     */
    private final java.util.Set<java.util.UUID> charged = new java.util.HashSet<>();

    public SorcererHorse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
        m_21530_();
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    public void initialize(MeidenlifeSorcerer rider) {
        m_30586_(rider.m_20148_());
        m_30651_(true);
        m_146762_(0);
        m_28464_(Variant.WHITE);
        m_21051_(Attributes.f_22276_).m_22100_(30.0);
        m_21051_(Attributes.f_22279_).m_22100_(0.3);
        m_21051_(Attributes.f_22288_).m_22100_(0.8);
        m_21153_(30.0f);
        m_5853_(SoundSource.NEUTRAL);
        if (rider.m_21536_()) m_21446_(rider.m_21534_(), 32);
    }

    public MeidenlifeSorcerer sorcerer() {
        // Returns null on the client, when no UUID is set, or when the entity found for it is not
        // a MeidenlifeSorcerer.
        if (!(m_9236_() instanceof ServerLevel level) || m_21805_() == null) return null;
        return level.m_8791_(m_21805_()) instanceof MeidenlifeSorcerer rider ? rider : null;
    }

    public double speedFactor() {
        return MeidenTuning.speedFactor(momentum);
    }

    @Override
    public float wingSpread(float partialTick) {
        return Mth.m_14179_(partialTick, oldSpread, spread);
    }

    @Override
    public Vec3 mouthPosition(float partialTick) {
        float yaw = Mth.m_14189_(partialTick, f_20886_, f_20885_);
        return m_20318_(partialTick).m_82520_(0, m_20206_() * 1.03, 0)
                .m_82549_(Vec3.m_82498_(0, yaw).m_82490_(1.04));
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // Only the sorcerer whose UUID equals m_21805_ may ride, and the superclass check must
        // pass as well.
        return passenger instanceof MeidenlifeSorcerer rider && rider.m_20148_().equals(m_21805_())
                && super.m_7310_(passenger);
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Players get PASS for every interaction.
        return InteractionResult.PASS;
    }

    @Override
    public boolean m_7848_(Animal mate) {
        return false;
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        return false;
    }

    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        MeidenlifeSorcerer rider = sorcerer();
        // While the rider is glitter-protected, damage without the f_268738_ tag is cut to 40%; a
        // hit of 10 becomes 4.
        if (rider != null && rider.glitterProtected()
                && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) amount *= 0.4f;
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_6667_(net.minecraft.world.damagesource.DamageSource source) {
        MeidenlifeSorcerer rider = sorcerer();
        // The owner is told before the superclass death handling runs.
        if (rider != null) rider.horseDied(this);
        super.m_6667_(source);
    }

    @Override
    public void m_8119_() {
        // Captured before super's tick, so the sweep later spans both the old and the new
        // position.
        net.minecraft.world.phys.AABB previous = m_20191_();
        super.m_8119_();
        oldSpread = spread;
        spread += (0f - spread) * 0.18f;
        // Wing decay above runs on both sides; everything below is skipped when f_46443_ is set.
        if (m_9236_().f_46443_) return;
        MeidenlifeSorcerer rider = sorcerer();
        if (rider == null || m_21525_() || rider.m_21525_()) {
            m_21573_().m_26573_(); // no active rider: stop moving
            return;
        }
        // If the owner is found but fails m_6084_, this horse removes itself rather than
        // lingering.
        if (!rider.m_6084_()) {
            m_146870_();
            return;
        }
        // Gaited needs three things together: the owner as the m_146895_ passenger, navigation not
        // reporting m_26571_, and the movement vector's m_165925_ above 0.0025.
        boolean gaited = m_146895_() == rider && !m_21573_().m_26571_()
                && m_20184_().m_165925_() > 0.0025;
        momentum = MeidenTuning.ramp(momentum, gaited);
        if (momentum < 60) charged.clear();
        // Trampling needs the current gait and a speed factor of at least 1.3, which MeidenTuning
        // derives from momentum.
        if (speedFactor() < 1.3 || !gaited) return;
        // Trample every enemy swept through this tick, each once per charge.
        net.minecraft.world.phys.AABB sweep = previous.m_82367_(m_20191_()).m_82377_(1.0, 0.15, 1.0);
        for (LivingEntity mob : m_9236_().m_6443_(LivingEntity.class, sweep, JujutsuSorcerer::enemy)) {
            // After 48 distinct hits nothing more is trampled until momentum drops below 60.
            if (charged.size() >= 48) break;
            if (charged.add(mob.m_20148_())) {
                mob.m_6469_(m_269291_().m_269333_(rider),
                        (float) (10.0 + rider.m_21133_(Attributes.f_22281_)));
                // The horse-to-mob offset is put through m_82541_ and scaled by 0.5; its X and Z
                // are then added to the mob's motion along with 0.2 on Y.
                net.minecraft.world.phys.Vec3 push = mob.m_20182_().m_82546_(m_20182_())
                        .m_82541_().m_82490_(0.5);
                mob.m_20256_(mob.m_20184_().m_82520_(push.f_82479_, 0.2, push.f_82481_));
                mob.f_19812_ = true;
            }
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void m_30661_(boolean standing) {
        // Whatever value is requested, false is forwarded to the superclass.
        super.m_30661_(false);
    }

    @Override
    public float m_30663_(float partialTick) {
        // Constant 0 for any partial tick.
        return 0f;
    }
}
