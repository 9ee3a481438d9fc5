/*
 * Runs a straight-flying area-damage shot that, on the server, moves a fixed 3 blocks per step
 * once per game time. Each step either carves terrain or touches steam along the swept segment,
 * and damages living root targets, each at most once. Factory methods store power and the pink
 * flag in synced data and launch the shot ahead of the caster. Tick then routes the shot to
 * guardian handling, mimic copy flight, or advance for a caster who still qualifies. Power drives
 * both radius and range, and range fixes how many steps the shot lives.
 */
package nl.dorranor.toji.abilities.gojo;

import java.util.ArrayList;
import java.util.HashSet;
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.effects.TechniqueEffects;
import nl.dorranor.toji.origins.OriginState;
import nl.dorranor.toji.origins.PowerOptions;

public final class PurpleProjectile extends Projectile {
	private static final EntityDataAccessor<Float> POWER =
			SynchedEntityData.m_135353_(PurpleProjectile.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Boolean> PINK =
			SynchedEntityData.m_135353_(PurpleProjectile.class, EntityDataSerializers.f_135035_);
	/**
	 * Starts eight below zero so a step that breaks blocks at age 0 already passes the eight-step
	 * blast spacing in carve.
	 */
	private int lastBlastAge = -8;
	private final Set<BlockPos> surveyedSteam = new HashSet<>();
	private final Set<Long> steamCells = new HashSet<>();
	/**
	 * UUIDs of root entities already damaged; keying by the root means a multi-part target is hit
	 * once, and advance stops scanning once 96 are recorded.
	 */
	private final Set<UUID> hit = new HashSet<>();
	private ServerPlayer caster;
	private Vec3 velocity = Vec3.f_82478_;
	/**
	 * Eye position at launch; the first step sweeps damage from here rather than from the spawn
	 * point, which sits 1.5 plus the radius ahead.
	 */
	private Vec3 launchOrigin = Vec3.f_82478_;
	/**
	 * Game time of the last step; starting at Long.MIN_VALUE lets the first call through, after
	 * which advance runs at most once per game time even if it is called from more than one place.
	 */
	private long advanced = Long.MIN_VALUE;
	/**
	 * Steps taken so far, compared against range to decide when the shot ends.
	 */
	private int age;

	public PurpleProjectile(EntityType<? extends PurpleProjectile> type, Level level) {
		super(type, level);
		this.f_19794_ = true;
		m_20242_(true);
	}

	public static PurpleProjectile create(ServerPlayer caster, Vec3 direction, float power) {
		PurpleProjectile projectile = new PurpleProjectile(TojiContent.PURPLE_PROJECTILE.get(), caster.m_9236_());
		projectile.caster = caster;
		projectile.m_5602_(caster);
		projectile.f_19804_.m_135381_(POWER, power);
		projectile.launchOrigin = caster.m_146892_();
		// Spawns clear of the caster: at power 1 the radius is 1.25, so the shot starts 2.75
		// blocks along the normalized direction.
		projectile.m_146884_(projectile.launchOrigin
				.m_82549_(direction.m_82541_().m_82490_(1.5 + projectile.radius())));
		projectile.velocity = direction.m_82541_().m_82490_(3.0);
		projectile.m_20256_(projectile.velocity);
		caster.m_284548_().m_7967_(projectile);
		return projectile;
	}

	public static PurpleProjectile createGirl(ServerPlayer caster, Vec3 direction, float power) {
		PurpleProjectile projectile = create(caster, direction, power);
		// Pink shots pass validCaster only while the caster's origin is GIRL, and they use the
		// PUNCH hit option instead of PURPLE.
		projectile.f_19804_.m_135381_(PINK, true);
		return projectile;
	}

	/**
	 * Never sets the caster field, so a copy's tick depends on MimicCopies handling it before the
	 * validCaster check.
	 */
	public static PurpleProjectile createCopy(LivingEntity caster, Vec3 direction, CompoundTag settings) {
		PurpleProjectile shot = new PurpleProjectile(TojiContent.PURPLE_PROJECTILE.get(), caster.m_9236_());
		shot.m_5602_(caster);
		shot.f_19804_.m_135381_(POWER, settings.m_128457_("Power"));
		shot.f_19804_.m_135381_(PINK, settings.m_128471_("Pink"));
		Vec3 start = caster.m_146892_();
		shot.m_146884_(start.m_82549_(direction.m_82541_().m_82490_(1.5 + shot.radius())));
		shot.m_20256_(direction.m_82541_().m_82490_(3.0));
		MimicCopies.initialize(shot, settings, start);
		caster.m_9236_().m_7967_(shot);
		return shot;
	}

	public boolean pink() {
		return f_19804_.m_135370_(PINK);
	}

	public void guardianPower() {
		f_19804_.m_135381_(POWER, 3.0F);
	}

	/**
	 * Charge maps power 1..3 onto 0..1, and range grows with its square: power 1 gives 12, power 2
	 * gives 12 + 84 * 0.25 = 33, and power 3 or more gives 96.
	 */
	public double range() {
		double charge = Mth.m_14036_((power() - 1.0F) / 2.0F, 0.0F, 1.0F);
		return 12.0 + 84.0 * charge * charge;
	}

	private boolean validCaster() {
		return caster != null && caster.m_6084_() && !caster.m_5833_()
				&& caster.m_9236_() == m_9236_()
				&& (pink() ? OriginState.origin(caster) == OriginState.GIRL : GojoAbility.active(caster));
	}

	@Override
	protected void m_8097_() {
		f_19804_.m_135372_(POWER, 1.0F);
		f_19804_.m_135372_(PINK, false);
	}

	public float power() {
		return f_19804_.m_135370_(POWER);
	}

	/**
	 * Grows half a block per power point, plus 1.5 from power 3: power 1 gives 1.25, power 2 gives
	 * 1.75, power 3 gives 1.25 + 1.0 + 1.5 = 3.75.
	 */
	public double radius() {
		return 1.25 + (power() - 1.0F) * 0.5 + (power() >= 3.0F ? 1.5 : 0.0);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128350_("TojiCopyPower", power());
		tag.m_128379_("TojiCopyPink", pink());
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		// Power is overwritten only when it was saved; otherwise it keeps the 1.0 default set in
		// the data definition.
		if (tag.m_128441_("TojiCopyPower")) {
			f_19804_.m_135381_(POWER, tag.m_128457_("TojiCopyPower"));
		}
		f_19804_.m_135381_(PINK, tag.m_128471_("TojiCopyPink"));
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// On the client the shot only moves by its motion each tick; all terrain and damage work
		// stays on the server.
		if (m_9236_().f_46443_) {
			m_146884_(m_20182_().m_82549_(m_20184_()));
			return;
		}
		// Guardian and mimic shots are routed before validCaster, which would fail for createCopy
		// shots because their caster field is null.
		if (getPersistentData().m_128471_("TojiGuardianPurple")) {
			GuardianPurple.tick(this);
			return;
		}
		if (MimicCopies.active(this)) {
			MimicCopies.flight(this, false, power(), pink());
			return;
		}
		if (!validCaster()) {
			m_146870_();
			return;
		}
		advance(caster);
	}

	/**
	 * Moves the projectile one step per game tick, affecting terrain and hitting entities along the swept segment.
	 */
	public void advance(ServerPlayer player) {
		long time = m_9236_().m_46467_();
		if (m_213877_() || advanced == time) {
			return;
		}
		advanced = time;
		Vec3 start = m_20182_();
		Vec3 end = start.m_82549_(velocity);
		double radius = radius();
		// Stops before moving when the level rejects the end position under either check.
		if (!m_9236_().m_46805_(BlockPos.m_274446_(end))
				|| !m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(end))) {
			m_146870_();
			return;
		}
		// Per-player options choose between breaking blocks, which also seeds steam from what
		// broke, and only touching steam along the path.
		if (pink() ? PowerOptions.girlBreaksBlocks(player) : PowerOptions.affectBlocks(player)) {
			carve(player, start, end, radius);
		} else {
			smokeContact(start, end);
		}
		// On the first step damage sweeps from the caster's eye, so targets between the caster and
		// the spawn point are not skipped.
		Vec3 damageStart = age == 0 ? launchOrigin : start;
		for (var hitbox : m_9236_().m_45933_(player,
				new AABB(damageStart, end).m_82400_(radius))) {
			Entity root = CombatTargets.root(hitbox);
			if (hit.size() >= 96) {
				break;
			}
			// A target must pass the option check, not be hit yet, have its box intersect the
			// segment widened by the radius, and be visible to the player before it is recorded
			// and damaged.
			if (root instanceof LivingEntity mob
					&& PowerOptions.canHit(player, mob,
							pink() ? PowerOptions.Option.PUNCH : PowerOptions.Option.PURPLE)
					&& !hit.contains(root.m_20148_())
					&& ProjectileHitbox.intersects(hitbox.m_20191_(),
							damageStart, end, radius)
					&& GojoAbility.purpleVisible(player, hitbox)) {
				hit.add(root.m_20148_());
				GojoAbility.purpleHit(player, mob, power(), pink());
			}
		}
		m_146884_(end);
		m_20256_(velocity);
		this.f_19812_ = true;
		// Lifetime is range divided by the 3-block step, rounded up: 4 steps at power 1, 11 at
		// power 2, and 32 at power 3.
		if (++age >= Math.ceil(range() / 3.0)) {
			m_146870_();
		}
	}

	public void smokeContact(Vec3 start, Vec3 end) {
		PurpleSteam.touch((ServerLevel) m_9236_(), start, end, radius(), surveyedSteam, steamCells, this.f_19796_,
				200);
	}

	private void carve(ServerPlayer player, Vec3 start, Vec3 end, double radius) {
		var destroyed = new ArrayList<PurpleSteam.DestroyedBlock>();
		// Collects each broken position and state through the callback, so PurpleSteam can seed
		// steam from exactly those blocks.
		int broken = GojoTerrain.sweep(player, start, end, radius, 512, null,
				(pos, state) -> destroyed.add(new PurpleSteam.DestroyedBlock(pos, state)));
		PurpleSteam.seed(player.m_284548_(), destroyed, surveyedSteam, steamCells, this.f_19796_);
		// The explosion effect plays only when something broke and at least eight steps have
		// passed since the last one; with 3-block steps that spaces blasts about 24 blocks apart.
		if (broken > 0 && age - lastBlastAge >= 8) {
			TechniqueEffects.explosion(player, end, 0.55F);
			lastBlastAge = age;
		}
	}
}
