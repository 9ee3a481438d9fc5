package nl.dorranor.toji.abilities.gojo;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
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
import nl.dorranor.toji.compat.AlexMobsCompat;
import nl.dorranor.toji.origins.PowerOptions;

/**
 * Gojo's red: a bolt that flies straight from the caster up to its range, reflecting projectiles
 * in its path and striking each living target once. A fully charged throw is faster and travels
 * farther.
 */
public final class RedProjectile extends Projectile {
	/**
	 * Unused by the flight logic in this class.
	 */
	public static final double BLOCK_RANGE = 6.0d;
	/** Travel distance of an uncharged throw. */
	public static final double UNCHARGED_RANGE = 24.0d;
	/** Travel distance of a fully charged throw. */
	public static final double CHARGED_RANGE = 36.0d;

	/**
	 * Set only by create and never saved, so copies and reloaded bolts have it null, and tick
	 * discards them unless MimicCopies is active.
	 */
	private ServerPlayer caster;
	/** The flight velocity. */
	private Vec3 velocity = Vec3.ZERO;
	/** Where the bolt was thrown, used for clipping the last step to the range. */
	private Vec3 launchOrigin = Vec3.ZERO;
	/**
	 * Picks both the speed (2.4 vs 1.6 blocks a tick) and the range (36 vs 24).
	 */
	private boolean full;
	/**
	 * Game time of the last step. MIN_VALUE lets the first call always run.
	 */
	private long advanced = Long.MIN_VALUE;
	private int age;
	private int launched;
	/**
	 * Root UUIDs already struck, so each target is hit at most once per bolt.
	 */
	private final Set<UUID> hit = new HashSet<>();

	public RedProjectile(EntityType<? extends RedProjectile> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	/**
	 * The bolt starts 1.5 blocks ahead of the eye. Uncharged, its distance from launch is 1.5 +
	 * 1.6n, passing 24 on step 15, so it ends before the 20-step cap.
	 */
	public static RedProjectile create(ServerPlayer p, Vec3 direction, boolean charged) {
		RedProjectile shot = new RedProjectile(TojiContent.RED_PROJECTILE.get(), p.level());
		shot.caster = p;
		shot.setOwner(p);
		shot.full = charged;
		shot.launchOrigin = p.getEyePosition();
		shot.moveTo(shot.launchOrigin.add(direction.normalize().scale(1.5d)));
		shot.velocity = direction.normalize().scale(charged ? 2.4d : 1.6d);
		shot.setDeltaMovement(shot.velocity);
		p.serverLevel().addFreshEntity(shot);
		return shot;
	}

	/**
	 * Leaves caster, velocity and launchOrigin unset, so the flight depends entirely on
	 * MimicCopies.
	 */
	public static RedProjectile createCopy(net.minecraft.world.entity.LivingEntity owner, Vec3 direction, CompoundTag settings) {
		RedProjectile shot = new RedProjectile(TojiContent.RED_PROJECTILE.get(), owner.level());
		boolean charged = settings.getBoolean("Full");
		Vec3 eye = owner.getEyePosition();
		shot.setOwner(owner);
		shot.full = charged;
		shot.moveTo(eye.add(direction.normalize().scale(1.5d)));
		shot.setDeltaMovement(direction.normalize().scale(charged ? 2.4d : 1.6d));
		MimicCopies.initialize(shot, settings, eye);
		owner.level().addFreshEntity(shot);
		return shot;
	}

	@Override
	protected void defineSynchedData() { }

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); }

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); }

	@Override
	public Packet<ClientGamePacketListener> getAddEntityPacket() {
		// Forge's packet lets the client spawn this custom entity type.
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public void tick() {
		super.tick();
		if (this.level().isClientSide) {
			// The client only extrapolates along the synced motion; hits and range are
			// server-side.
			this.moveTo(this.position().add(this.getDeltaMovement()));
			return;
		}
		if (MimicCopies.active(this)) {
			MimicCopies.flight(this, true, 1f, false);
			return;
		}
		if (this.caster == null) {
			this.discard();
			return;
		}
		this.advance(this.caster);
	}

	/**
	 * One flight step per server tick: moves the bolt along its velocity, clipped to its range,
	 * and hits what lies on the path. The bolt ends when the caster's ability lapses, when it leaves
	 * loaded chunks or the world border, after 20 steps or at full range.
	 */
	public void advance(ServerPlayer p) {
		// Overworld time is one clock for every dimension, so the per-tick guard holds across
		// levels.
		long time = p.server.overworld().getGameTime();
		// advance is public; this keeps it to one step per tick however often it is called.
		if (this.isRemoved() || this.advanced == time) return;
		this.advanced = time;
		// The bolt dies when the ability lapses or the caster changes dimension.
		if (!GojoAbility.active(p) || p.level() != this.level()) {
			this.discard();
			return;
		}
		Vec3 start = this.position();
		Vec3 end = start.add(this.velocity);
		Vec3 direction = this.velocity.normalize();
		double range = this.full ? CHARGED_RANGE : UNCHARGED_RANGE;
		// Never extend the flight past its range — a too-long throw stops at full distance.
		if (end.distanceToSqr(this.launchOrigin) > range * range) {
			end = this.launchOrigin.add(direction.scale(range));
		}

		// Checked at the clipped end, so the bolt never steps into an unloaded chunk or past the
		// border.
		if (!this.level().hasChunkAt(BlockPos.containing(end)) || !this.level().getWorldBorder().isWithinBounds(BlockPos.containing(end))) {
			this.discard();
			return;
		}
		// Terrain is thrown only on the first step of the flight.
		if (this.age == 0 && PowerOptions.redMovesBlocks(p)) {
			this.launched = GojoTerrain.red(p, direction,
					direction.scale(this.full ? 3.3d : 2.2d).add(0d, 0.65d, 0d));
		}
		// The first sweep starts at the eye, covering the 1.5 blocks before the spawn point.
		Vec3 damageStart = this.age == 0 ? this.launchOrigin : start;
		// The caster is excluded. The 1.25 inflation matches the hitbox radius tested below.
		for (Entity e : this.level().getEntities(p, new AABB(damageStart, end).inflate(1.25d))) {
			if (ProjectileHitbox.intersects(e.getBoundingBox(), damageStart, end, 1.25d)) {
				// Entities handled by the Alex's Mobs reflection take no damage from this bolt.
				if (AlexMobsCompat.reflect(e, p)) continue;
				if (e instanceof Projectile shot) {
					ProjectileControl.reflect(shot, p);
				}
			}
			if (e.getPersistentData().contains("TojiAlexReflected")) continue;
			// Hits are keyed by the root, so entities sharing one root take a single hit.
			Entity root = CombatTargets.root(e);
			// At most 96 distinct targets per bolt.
			if (this.hit.size() >= 96) break;
			if (root instanceof LivingEntity mob
					&& PowerOptions.canHit(p, mob, PowerOptions.Option.RED)
					&& !this.hit.contains(root.getUUID())
					&& ProjectileHitbox.intersects(e.getBoundingBox(), damageStart, end, 1.25d)) {
				this.hit.add(root.getUUID());
				GojoAbility.redHit(p, mob, direction, this.full);
			}
		}
		this.moveTo(end);
		// Keeping the motion and flagging an impulse resyncs clients, which extrapolate with it.
		this.setDeltaMovement(this.velocity);
		this.hasImpulse = true;

		// The 1e-7 tolerance catches the step clipped exactly to range despite rounding.
		if (++this.age >= 20 || end.distanceToSqr(this.launchOrigin) >= range * range - 1.0e-7d) {
			this.discard();
		}
	}
}
