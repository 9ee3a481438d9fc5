/*
 * Lets a Mimicube replay a copied Red, Purple, Maximum Purple or punch attack. fire builds the
 * projectile copy through each technique's createCopy or carries out the punch itself. initialize
 * then stores the attack tag under KEY together with the start point and an Age counter. From
 * there, flight moves Red and Purple copies one segment per call, and maximum detonates a Maximum
 * Purple copy once. Both route damage through damage and block removal through terrain. Per-copy
 * state lives only in that persistent tag: Age, the UUID list Hit, and the Fired flag.
 */
package nl.dorranor.toji.abilities.gojo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.AbilitySounds;
import nl.dorranor.toji.TojiConfig;
import nl.dorranor.toji.abilities.dashattack.CombatTargets;
import nl.dorranor.toji.abilities.girl.GirlTeleport;
import nl.dorranor.toji.combat.TechniqueHit;
import nl.dorranor.toji.combat.UniversalMobs;
import nl.dorranor.toji.compat.AlexMobsCompat;
import nl.dorranor.toji.effects.TechniqueLoot;
import nl.dorranor.toji.effects.TechniqueTerrain;

/** Projectile copies spawned by active Mimicubes. */
public final class MimicCopies {
	/** NBT key marking projectiles as temporary Mimicube copies. */
	public static final String KEY = "TojiMimicCopy";

	/**
	 * A shot counts as a copy only when it carries the KEY compound; no other state is checked.
	 */
	public static boolean active(Entity shot) {
		return shot.getPersistentData().m_128441_(KEY);
	}

	/** Active Mimicube that owns the copied projectile. */
	public static LivingEntity owner(Projectile shot) {
		// Returns null unless the shooter is a living Mimicube that is alive and in the shot's
		// level; flight and maximum treat null as the end of the copy.
		return shot.m_19749_() instanceof LivingEntity owner
			&& owner.m_6084_() && owner.m_9236_() == shot.m_9236_()
			&& AlexMobsCompat.is(owner, "mimicube") ? owner : null;
	}

	/** Fallback attack data for a copy of the given kind. */
	public static CompoundTag fallback(String kind) {
		// Kinds other than red and punch use the Purple formula; for example a config value of 10
		// gives Red 25, Purple 20, and a punch always gives 20.
		return TechniqueHit.settings(kind, 1F, false, false, false, kind.equals("red")
			? (float) (double) TojiConfig.GOJO_RED_DAMAGE.get() * 2.5F
			: kind.equals("punch") ? 20F : (float) (double) TojiConfig.GOJO_PURPLE_DAMAGE.get() * 2F);
	}

	/** Stores the attack data and start point on a copy. */
	public static void initialize(Projectile shot, CompoundTag attack, Vec3 start) {
		// The attack tag is copied so the caller's tag is not changed when position and Age are
		// added.
		CompoundTag data = attack.m_6426_();
		data.m_128347_("X", start.f_82479_);
		data.m_128347_("Y", start.f_82480_);
		data.m_128347_("Z", start.f_82481_);
		data.m_128405_("Age", 0);
		shot.getPersistentData().m_128365_(KEY, data);
	}

	/** Fires a copy of the attack at the target; punches first teleport behind far targets. */
	public static net.minecraft.world.entity.Entity fire(LivingEntity cube, LivingEntity target, CompoundTag attack) {
		// Returns null on any rejected precondition, and also for punches and unknown kinds; only
		// Red, Purple and Maximum Purple produce an entity.
		if (!AlexMobsCompat.is(cube, "mimicube") || !cube.m_6084_()
			|| target.m_9236_() != cube.m_9236_() || !target.m_6084_()) return null;
		String kind = attack.m_128461_("Kind");
		// Aims from the cube's eyes at the centre of the target's bounding box.
		Vec3 direction = target.m_20191_().m_82399_().m_82546_(cube.m_146892_()).m_82541_();
		return switch (kind) {
			case "red" -> RedProjectile.createCopy(cube, direction, attack);
			case "purple" -> PurpleProjectile.createCopy(cube, direction, attack);
			case "max_purple" -> MaxPurple.createCopy(cube, attack);
			case "punch" -> {
				// The squared distance 36 is 6 blocks, so only targets farther than 6 blocks
				// trigger the blink.
				if (cube.m_20280_(target) > 36D) {
					// The point is 2 blocks past the target on the far side, measured
					// horizontally; the y component is zeroed before normalising.
					Vec3 behind = target.m_20182_().m_82546_(direction.m_82542_(1, 0, 1)
						.m_82541_().m_82490_(2F));
					BlockPos at = BlockPos.m_274446_(behind);
					Vec3 feet = Vec3.m_82539_(at);
					AABB body = cube.m_20191_().m_82383_(feet.m_82546_(cube.m_20182_()));
					// The teleport happens only if the spot is loaded, stands on a solid block,
					// and the cube's moved box has no collision and no liquid; otherwise the cube
					// stays put.
					if (cube.m_9236_().m_46805_(at)
						&& cube.m_9236_().m_8055_(at.m_7495_()).m_280296_()
						&& cube.m_9236_().m_45756_(cube, body)
						&& !cube.m_9236_().m_46855_(body)) {
						cube.m_6021_(feet.f_82479_, feet.f_82480_, feet.f_82481_);
						((ServerLevel) cube.m_9236_()).m_8767_(
							net.minecraft.core.particles.ParticleTypes.f_123760_,
							feet.f_82479_, feet.f_82480_ + 0.5D, feet.f_82481_, 20, 0.4D, 0.5D, 0.4D, 0.03D);
					}
				}
				// The distance is rechecked after the possible teleport, so a failed blink beyond
				// 6 blocks means no punch.
				if (cube.m_20280_(target) <= 36D && cube.m_142582_(target))
					GirlTeleport.sorcererPunch(cube, target, direction, attack.m_128457_("Damage"));
				yield null;
			}
			default -> null;
		};
	}

	/**
	 * Rejects the owner, dead or spectating entities, allies, creative players, and players the
	 * owner counts as protected companions.
	 */
	private static boolean target(LivingEntity owner, LivingEntity victim) {
		return victim != owner && victim.m_6084_() && !victim.m_5833_() && !owner.m_7307_(victim)
			&& (!(victim instanceof Player player) || !player.m_7500_()
			&& !UniversalMobs.protectedCompanion(player, owner));
	}

	/**
	 * The damage type is looked up from the level's registry each call: tojisurvival:max_purple
	 * for the blast, otherwise tojisurvival:limitless.
	 */
	private static DamageSource source(Projectile shot, LivingEntity owner, boolean maximum) {
		ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_,
			new ResourceLocation("tojisurvival", maximum ? "max_purple" : "limitless"));
		return new DamageSource(shot.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(key),
			shot, owner);
	}

	/**
	 * An Ender Dragon is hurt through its head part so the dragon's own part-damage handling
	 * applies.
	 */
	private static boolean damage(Projectile shot, LivingEntity owner, LivingEntity victim, float amount, boolean maximum) {
		DamageSource source = source(shot, owner, maximum);
		return TechniqueHit.hurt(shot.getPersistentData().m_128469_(KEY).m_128461_("Kind"),
			shot.getPersistentData().m_128469_(KEY), () -> GojoDamageContext.hurt(victim, source,
				() -> victim instanceof EnderDragon dragon
					? dragon.m_31120_(dragon.f_31080_, source, amount) : victim.m_6469_(source, amount)));
	}

	/** Advances a Red or Purple copy one flight segment, hitting targets along it. */
	public static void flight(Projectile shot, boolean red, float power, boolean pink) {
		// The copy is discarded as soon as its Mimicube dies or changes level.
		LivingEntity owner = owner(shot);
		if (owner == null) {
			shot.m_146870_();
			return;
		}
		ServerLevel world = (ServerLevel) shot.m_9236_();
		CompoundTag copy = shot.getPersistentData().m_128469_(KEY);
		int age = copy.m_128451_("Age");
		boolean full = copy.m_128471_("Full");
		Vec3 origin = new Vec3(copy.m_128459_("X"), copy.m_128459_("Y"), copy.m_128459_("Z"));
		Vec3 from = shot.m_20182_(), direction = shot.m_20184_().m_82541_();
		Vec3 to = from.m_82549_(shot.m_20184_());
		// Charge maps power 1..3 to 0..1; for power 2 the charge is 0.5, so the Purple range is 12
		// + 84 × 0.25 = 33 blocks.
		double charge = Mth.m_14036_((power - 1F) / 2F, 0F, 1F);
		double range = red ? full ? RedProjectile.CHARGED_RANGE : RedProjectile.UNCHARGED_RANGE : 12D + 84D * charge * charge;
		// For Purple at power 3 the radius is 1.25 + 1.0 + 1.5 = 3.75.
		double radius = red ? 1.25D : 1.25D + (power - 1F) * 0.5D + (power >= 3F ? 1.5D : 0D);
		// Clamps the segment end so the copy never passes range from its origin.
		if (to.m_82557_(origin) > range * range) to = origin.m_82549_(direction.m_82490_(range));
		// A copy whose next point is unloaded or outside the world border is discarded without
		// hitting anything.
		if (!world.m_46805_(BlockPos.m_274446_(to)) || !world.m_6857_().m_61937_(BlockPos.m_274446_(to))) {
			shot.m_146870_();
			return;
		}
		if (copy.m_128471_("Blocks")) {
			// Red throws blocks only on its first segment, in a 1.5-radius tube over the first 6
			// blocks, with the same speed used for knockback plus lift.
			if (red && age == 0)
				terrain(shot, owner, origin, origin.m_82549_(direction.m_82490_(6D)), 1.5D,
					512, false, true, direction.m_82490_(full ? 3.3D : 2.2D).m_82520_(0, 0.65D, 0));
			if (!red) terrain(shot, owner, from, to, radius, 512, false, false, Vec3.f_82478_);
		}
		// When block damage is off, Purple only makes smoke where it touches.
		if (!red && !copy.m_128471_("Blocks") && shot instanceof PurpleProjectile purple) purple.smokeContact(from, to);
		Set<UUID> hits = new HashSet<>();
		// Victims are saved as UUIDs in the tag, so each entity is hit at most once per copy
		// across segments.
		ListTag saved = copy.m_128437_("Hit", Tag.TAG_INT_ARRAY);
		for (Tag tag : saved) hits.add(net.minecraft.nbt.NbtUtils.m_129233_(tag));
		// The first segment is swept from the origin so targets between the launch point and the
		// first position are not skipped.
		Vec3 start = age == 0 ? origin : from;
		for (Entity part : world.m_45933_(shot, new AABB(start, to).m_82400_(radius))) {
			// Parts of multi-part entities resolve to their root, so a boss is damaged once rather
			// than once per part.
			var root = CombatTargets.root(part);
			// Stops adding victims once 96 are recorded. Purple also needs a clear block line from
			// the owner's eyes to the part, while Red ignores walls.
			if (hits.size() < 96 && root instanceof LivingEntity victim && target(owner, victim)
				&& !hits.contains(root.m_20148_())
				&& ProjectileHitbox.intersects(part.m_20191_(), start, to, radius)
				&& (red || world.m_45547_(new net.minecraft.world.level.ClipContext(owner.m_146892_(),
				part.m_20191_().m_82399_(), net.minecraft.world.level.ClipContext.Block.COLLIDER,
				net.minecraft.world.level.ClipContext.Fluid.NONE, owner)).m_6662_()
				== net.minecraft.world.phys.HitResult.Type.MISS)) {
				hits.add(root.m_20148_());
				saved.add(net.minecraft.nbt.NbtUtils.m_129226_(root.m_20148_()));
				damage(shot, owner, victim, copy.m_128457_("Damage"), false);
				if (red) {
					// Knockback resistance 0.4 gives force 0.7, so a charged Red adds 3.3 × 0.7 =
					// 2.31 along the flight direction and 0.238 upward.
					double resist = Mth.m_14008_(victim.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22278_), 0, 1);
					double force = 1D - 0.75D * resist;
					victim.m_20256_(victim.m_20184_().m_82549_(direction.m_82490_((full ? 3.3D : 2.2D) * force))
						.m_82520_(0, 0.34D * force, 0));
					victim.f_19812_ = true;
					victim.f_19864_ = true;
				}
				org.joml.Vector3f color = red ? new org.joml.Vector3f(1F, 0.18F, 0.22F)
					: pink ? new org.joml.Vector3f(1F, 0.5F, 0.75F)
					: new org.joml.Vector3f(0.68F, 0.34F, 1F);
				world.m_8767_(new net.minecraft.core.particles.DustParticleOptions(color, 0.7F),
					victim.m_20185_(), victim.m_20188_(), victim.m_20189_(), 16, 0.3D, 0.3D, 0.3D, 0.01D);
			}
		}
		// The hit list and Age are written back every call so the next segment continues from
		// here.
		copy.m_128365_("Hit", saved);
		copy.m_128405_("Age", age + 1);
		shot.m_146884_(to);
		shot.f_19812_ = true;
		// Red lasts at most 20 segments; Purple lasts ceil(range / 3), for example 11 segments for
		// range 33, or ends on reaching the range limit.
		if (age + 1 >= (red ? 20D : Math.ceil(range / 3D)) || to.m_82557_(origin) >= range * range - 1.0E-7D)
			shot.m_146870_();
	}

	/** Detonates this Mimicube's copied Maximum Purple once. */
	public static void maximum(MaxPurple shot) {
		LivingEntity owner = owner(shot);
		if (owner == null) return;
		CompoundTag copy = shot.getPersistentData().m_128469_(KEY);
		// The Fired flag is set before any damage, so repeated calls detonate only once.
		if (copy.m_128471_("Fired")) return;
		copy.m_128379_("Fired", true);
		Set<UUID> hits = new HashSet<>();
		double r = MaxPurple.RADIUS;
		for (Entity part : shot.m_9236_().m_45933_(shot, shot.m_20191_().m_82400_(r))) {
			var root = CombatTargets.root(part);
			if (root instanceof LivingEntity victim && target(owner, victim)
				&& !hits.contains(root.m_20148_())) {
				net.minecraft.world.phys.AABB box = part.m_20191_();
				// Uses the point of the part's box closest to the centre, so large bodies are hit
				// when any part of their box is within the radius.
				Vec3 closest = new Vec3(Mth.m_14008_(shot.m_20185_(), box.f_82288_, box.f_82291_),
					Mth.m_14008_(shot.m_20186_(), box.f_82289_, box.f_82292_),
					Mth.m_14008_(shot.m_20189_(), box.f_82290_, box.f_82293_));
				if (closest.m_82557_(shot.m_20182_()) <= r * r) {
					hits.add(root.m_20148_());
					damage(shot, owner, victim, copy.m_128457_("Damage"), true);
				}
			}
		}
		// Without block damage the blast only spreads steam over the sphere instead of removing
		// blocks.
		if (copy.m_128471_("Blocks")) terrain(shot, owner, shot.m_20182_(), shot.m_20182_(), r,
			32768, true, false, Vec3.f_82478_);
		else PurpleSteam.touch((ServerLevel) shot.m_9236_(), shot.m_20182_(), shot.m_20182_(), r,
			new HashSet<>(), new HashSet<>(), owner.m_217043_(), 600);
		shot.m_9236_().m_5594_(null, shot.m_20183_(), AbilitySounds.MAX_PURPLE_BLAST.get(),
			net.minecraft.sounds.SoundSource.HOSTILE, 0.8F, 1F);
		shot.m_9236_().m_5594_(null, shot.m_20183_(), AbilitySounds.MAX_PURPLE_HISS.get(),
			net.minecraft.sounds.SoundSource.HOSTILE, 0.22F, 1F);
	}

	private static void terrain(Projectile shot, LivingEntity owner, Vec3 start, Vec3 end, double radius,
		int budget, boolean maximum, boolean launch, Vec3 velocity) {
		ServerLevel world = (ServerLevel) shot.m_9236_();
		// Does nothing when the mob-griefing rule denies the owner, or when the RPG hook blocks
		// the area.
		if (!net.minecraftforge.event.ForgeEventFactory.getMobGriefingEvent(world, owner)) return;
		if (nl.dorranor.toji.rpg.RpgHooks.mimicBlocked(shot, owner, start, end, radius)) return;
		int extent = (int) Math.ceil(radius);
		ArrayList<PurpleSteam.DestroyedBlock> destroyed = new ArrayList<>();
		TechniqueLoot.withoutDrops(() -> {
			int changed = 0;
			// Walks the box around the segment, padded by the rounded-up radius, and keeps only
			// blocks whose centre lies within radius of the segment.
			for (BlockPos at : BlockPos.m_121940_(BlockPos.m_274561_(
				Math.min(start.f_82479_, end.f_82479_) - extent,
				Math.min(start.f_82480_, end.f_82480_) - extent,
				Math.min(start.f_82481_, end.f_82481_) - extent),
				BlockPos.m_274561_(Math.max(start.f_82479_, end.f_82479_) + extent,
					Math.max(start.f_82480_, end.f_82480_) + extent,
					Math.max(start.f_82481_, end.f_82481_) + extent))) {
				// The budget counts changed blocks: 512 for flight and 32768 for Maximum Purple.
				if (changed >= budget) break;
				if (world.m_46805_(at)
					&& GojoTerrain.distanceSquared(Vec3.m_82512_(at), start, end) <= radius * radius
					&& world.m_6857_().m_61937_(at)) {
					BlockState state = world.m_8055_(at);
					float hardness = state.m_60800_(world, at);
					// Unbreakable blocks (negative hardness) are always kept. Below Maximum,
					// blocks tagged MAXIMUM_ONLY and blocks with hardness 50 or more also survive,
					// unless they are liquids.
					if (!state.m_60795_() && hardness >= 0F
						&& (maximum || state.m_60734_() instanceof net.minecraft.world.level.block.LiquidBlock
						|| !state.m_204336_(TechniqueTerrain.MAXIMUM_ONLY) && hardness < 50F)
						&& state.canEntityDestroy(world, at, owner)
						&& net.minecraftforge.event.ForgeEventFactory.onEntityDestroyBlock(owner, at, state)) {
						if (launch) {
							// Launch mode throws only blocks within 6 blocks of start that have no
							// block entity, no fluid and a non-empty collision shape; all others
							// are left in place.
							if (start.m_82557_(Vec3.m_82512_(at)) <= 36D && !state.m_155947_()
								&& state.m_60819_().m_76178_()
								&& !state.m_60812_(world, at).m_83281_()) {
								FallingBlockEntity flying = FallingBlockEntity.m_201971_(world, at, state);
								flying.m_272001_();
								flying.f_31943_ = false;
								flying.m_20256_(velocity);
								flying.f_19812_ = true;
								changed++;
							}
						} else {
							// Blocks are destroyed without drops and then forced to air; each is
							// recorded so steam can be seeded where it stood.
							world.m_46953_(at, false, owner);
							world.m_7731_(at, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
							destroyed.add(new PurpleSteam.DestroyedBlock(at.m_7949_(), state));
							changed++;
						}
					}
				}
			}
			return changed;
		});
		// Steam seeding uses a value of 600 for Maximum Purple and 120 otherwise.
		if (!destroyed.isEmpty()) PurpleSteam.seed(world, destroyed, new HashSet<>(),
			new HashSet<>(), owner.m_217043_(), maximum ? 600 : 120);
	}

	private MimicCopies() {
	}
}
