/*
 * A Horse subclass with two synced values, a flying flag and a momentum percent, which are set
 * through flying(boolean) and momentum(int). Momentum scales the ridden speed through speedFactor.
 * While flying, the movement override steers the horse by the rider's look and input instead of
 * the parent movement. Each server tick the horse checks that it is still its online owner's
 * current horse, ejects riders who are not the owner, and resets flight and momentum when it has
 * no rider.
 */
package nl.dorranor.toji.abilities.meidenlife;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/** A winged horse bound to its owner; it can fly while its owner rides it. */
public final class MeidenHorse extends Horse implements PegasusMount {
	/**
	 * Synced so clients see the flag; m_8119_ reads it on both sides to ease the wing spread.
	 */
	private static final EntityDataAccessor<Boolean> FLYING =
		SynchedEntityData.m_135353_(MeidenHorse.class, EntityDataSerializers.f_135035_);
	/**
	 * A percent held in 0..100 by momentum(int) and turned into a multiplier by
	 * MeidenTuning.speedFactor.
	 */
	private static final EntityDataAccessor<Integer> MOMENTUM =
		SynchedEntityData.m_135353_(MeidenHorse.class, EntityDataSerializers.f_135028_);

	public MeidenHorse(EntityType<? extends Horse> type, Level level) {
		super(type, level);
		m_21530_();
	}

	@Override protected void m_8099_() {
		f_21345_.m_25352_(0, new FloatGoal(this));
		// At priority 1, following the owner comes after FloatGoal at 0 and ahead of the look
		// goals at 4 and 5.
		f_21345_.m_25352_(1, new HorseFollowOwnerGoal(this));
		f_21345_.m_25352_(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
		f_21345_.m_25352_(5, new RandomLookAroundGoal(this));
	}

	@Override protected void m_8097_() {
		super.m_8097_();
		f_19804_.m_135372_(FLYING, false);
		f_19804_.m_135372_(MOMENTUM, 0);
	}

	public boolean flying() { return f_19804_.m_135370_(FLYING); }

	public void flying(boolean on) {
		f_19804_.m_135381_(FLYING, on);
		m_20242_(on);
		// Turning flight off also zeroes f_19789_, the same field m_7023_ zeroes on every flying
		// call.
		if (!on) f_19789_ = 0.0F;
	}

	/**
	 * Momentum 0 gives 1.0, 50 gives 1.25 and 100 gives 1.5 (1 + momentum/200).
	 */
	public double speedFactor() { return MeidenTuning.speedFactor(f_19804_.m_135370_(MOMENTUM)); }

	/**
	 * Clamps the value, so momentum(150) stores 100 and momentum(-5) stores 0.
	 */
	public void momentum(int ramp) { f_19804_.m_135381_(MOMENTUM, Mth.m_14045_(ramp, 0, 100)); }

	/** Binds a freshly summoned horse to its owner and applies its fixed appearance and stats. */
	public void initialize(Player owner) {
		m_30586_(owner.m_20148_());
		m_30651_(true);
		m_30649_(m_7555_());
		m_146762_(0);
		m_28464_(Variant.WHITE);
		m_20331_(true);
		m_21051_(Attributes.f_22276_).m_22100_(30.0);
		m_21051_(Attributes.f_22279_).m_22100_(0.3375);
		m_21051_(Attributes.f_22288_).m_22100_(1.0);
		m_21153_(30f);
		m_5853_(SoundSource.PLAYERS);
	}

	// Takes no damage, fall damage included.
	@Override public boolean m_6469_(DamageSource source, float amount) { return false; }
	@Override public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }
	/** No breeding. */
	@Override public boolean m_7848_(Animal other) { return false; }

	// --- only the owner may ride or interact
	@Override protected boolean m_7310_(Entity passenger) {
		// All three parts must hold: the passenger is a Player, its UUID equals m_21805_(), and
		// the parent check passes. With m_21805_() null, equals returns false and nobody
		// qualifies.
		return passenger instanceof Player rider
			&& rider.m_20148_().equals(m_21805_()) && super.m_7310_(passenger);
	}

	@Override public InteractionResult m_6071_(Player player, InteractionHand hand) {
		// Uses the same owner test as m_7310_; anyone else gets FAIL before the parent logic runs.
		if (!player.m_20148_().equals(m_21805_())) return InteractionResult.FAIL;
		return super.m_6071_(player, hand);
	}

	@Override protected float m_245547_(Player rider) {
		// Scales the parent value by speedFactor, so at full momentum it is 1.5 times as large.
		return (float) (super.m_245547_(rider) * speedFactor());
	}

	/** Smoothed wing spread of this and the previous tick. */
	private float wingSpread, wingSpreadOld;

	/** Wings unfurled (0 furled → 1 spread). */
	@Override public float wingSpread(float partial) {
		// Blends last tick's value with this tick's: partial 0 gives wingSpreadOld and partial 1
		// gives wingSpread.
		return Mth.m_14179_(partial, wingSpreadOld, wingSpread);
	}

	/** While flying, the rider's view steers and forward/strafe input drives the horse. */
	@Override public void m_7023_(Vec3 input) {
		// The flying branch replaces the parent movement and returns early. On the ground, or
		// without a Player driver, the parent movement runs instead.
		if (flying() && m_6688_() instanceof Player rider) {
			// Body and head yaw are copied from the rider on every call so the horse faces where
			// the rider looks, and pitch is held at 0.
			m_146922_(rider.m_146908_());
			f_20883_ = m_146908_();
			f_20885_ = m_146908_();
			m_146926_(0f);
			f_19789_ = 0f;
			// Motion is computed only where m_6109_ is true; otherwise the velocity is just set to
			// zero.
			if (m_6109_()) {
				Vec3 look = rider.m_20154_().m_82490_(rider.f_20902_);
				// Strafe is built from pitch 0 and the rider's yaw minus 90, at half weight. Full
				// forward plus full strafe while looking level gives a length of about 1.12 before
				// the cap below.
				Vec3 strafe = Vec3.m_82498_(0, rider.m_146908_() - 90).m_82490_(rider.f_20900_ * 0.5);
				Vec3 drive = look.m_82549_(strafe);
				// Caps the combined input at length 1 so diagonal input is not faster than
				// straight input; shorter input keeps its length.
				if (drive.m_82556_() > 1) drive = drive.m_82541_();
				// Target speed is the attribute value × 2.1 × speedFactor. With the 0.3375 set in
				// initialize and full momentum, that is 0.3375 × 2.1 × 1.5 ≈ 1.063.
				Vec3 target = drive.m_82490_(m_21133_(Attributes.f_22279_) * 2.1 * speedFactor());
				// Moves 35% of the way from the current velocity to the target on each call, so
				// speed eases in and out instead of jumping.
				Vec3 eased = m_20184_().m_165921_(target, 0.35);
				// With no input, a tiny leftover velocity snaps to zero so the horse stops instead
				// of drifting ever slower.
				if (target.m_82556_() == 0 && eased.m_82556_() < 1e-4) eased = Vec3.f_82478_;
				m_20256_(eased);
				m_6478_(MoverType.SELF, eased);
			} else {
				m_20256_(Vec3.f_82478_);
			}
			m_267651_(false);
			return;
		}
		super.m_7023_(input);
	}

	/** @see PegasusMount#mouthPosition */
	@Override public Vec3 mouthPosition(float partial) {
		// The mouth sits 1.03 × height up and 1.04 forward along the yaw interpolated between
		// f_20886_ and f_20885_.
		float yaw = Mth.m_14189_(partial, f_20886_, f_20885_);
		return m_20318_(partial).m_82520_(0, m_20206_() * 1.03, 0)
			.m_82549_(Vec3.m_82498_(0, yaw).m_82490_(1.04));
	}

	@Override public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128379_("MeidenFlight", flying());
	}

	@Override public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		// Restoring always resets state: not eating, m_20331_(true), flight off and momentum 0, so
		// a reloaded horse starts grounded.
		m_30661_(false);
		m_20331_(true);
		flying(false);
		momentum(0);
	}

	@Override public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override public void m_8119_() {
		super.m_8119_();
		wingSpreadOld = wingSpread;
		// Eases toward 1 when flying and 0 otherwise, closing 18% of the gap each tick. Starting
		// from 0 it goes 0.18, then about 0.33, then 0.45. This runs on both sides.
		wingSpread += ((flying() ? 1f : 0f) - wingSpread) * 0.18f;
		if (!m_9236_().f_46443_ && m_21805_() != null) {
			// A horse that is no longer its online owner's current horse removes itself.
			ServerPlayer owner = m_9236_().m_7654_().m_6846_().m_11259_(m_21805_());
			// An owner who is not online (null) leaves the horse alone. Only an online owner whose
			// current horse is a different one removes it, and the return skips the rest of the
			// tick.
			if (owner != null && !MeidenlifeAbility.currentHorse(owner, this)) {
				m_146870_();
				return;
			}
			// Backs up m_7310_ for a non-owner who is already mounted.
			if (m_6688_() instanceof Player rider
					&& !rider.m_20148_().equals(m_21805_())) {
				rider.m_8127_(); // only the owner may ride
			}
		}
		// Every server tick without a rider forces flight off and momentum to 0, so both start
		// fresh when the horse is mounted again.
		if (!m_9236_().f_46443_ && m_6688_() == null) {
			// Riderless: the wings fold and momentum is lost.
			flying(false);
			momentum(0);
		}
	}

	/** The horse never eats. */
	@Override public void m_30661_(boolean eating) { super.m_30661_(false); }

	@Override public float m_30663_(float partialTick) { return 0f; }
}
