/*
 * Decides which moving projectiles can be redirected and sends them off in a new direction owned
 * by a player. supported acts as the gate. launch rewrites the owner, gravity and motion, and
 * reflect combines the two to send a shot back toward whoever fired it. Cataclysm projectiles are
 * judged and released through CataclysmCounters instead of the vanilla type checks.
 */
package nl.dorranor.toji.abilities.gojo;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.compat.CataclysmCounters;

/** Directional control for moving projectiles. */
public final class ProjectileControl {
	public static boolean supported(Projectile shot) {
		return supported(shot, true);
	}

	/** Whether a moving shot can be redirected; Blue also rejects dragon fireballs. */
	public static boolean supported(Projectile shot, boolean blue) {
		ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(shot.m_6095_());
		if (!shot.m_6084_() || id == null) return false;
		// Cataclysm shots are accepted only when CataclysmCounters allows them and they are still
		// moving.
		if (id.m_135827_().equals("cataclysm")) return CataclysmCounters.supported(shot, blue)
			&& shot.m_20184_().m_82556_() > 1.0E-4D;
		if (blue && shot instanceof DragonFireball) return false;
		// Only arrows, throwables and fireball-style projectiles qualify; ender pearls, no-physics
		// shots and nearly still shots (squared speed up to 0.0001) are refused.
		return shot.m_6084_() && id != null && !id.m_135827_().equals("cataclysm")
			&& (shot instanceof AbstractArrow || shot instanceof ThrowableProjectile
			|| shot instanceof AbstractHurtingProjectile)
			&& !(shot instanceof ThrownEnderpearl) && !shot.f_19794_
			&& (!(shot instanceof AbstractArrow arrow) || !arrow.m_36797_())
			&& shot.m_20184_().m_82556_() > 1.0E-4D;
	}

	/** Hands the shot to the caster and sends it along the direction at the given speed. */
	public static void launch(Projectile shot, ServerPlayer caster, Vec3 direction, double speed) {
		// Cataclysm state is released before the owner changes, so the shot counts as the caster's
		// from then on.
		CataclysmCounters.release(shot, caster);
		shot.m_5602_(caster);
		shot.m_20242_(false);
		Vec3 d = direction.m_82541_();
		// A zero-length direction cannot be normalised, so the caster's look direction is used
		// instead.
		if (d.m_82556_() < 1.0E-3D) d = caster.m_20154_();
		if (shot instanceof AbstractArrow arrow) {
			arrow.m_36790_(false);
			arrow.m_6686_(d.f_82479_, d.f_82480_, d.f_82481_, (float) speed, 0F);
		} else shot.m_20256_(d.m_82490_(speed));
		if (shot instanceof AbstractHurtingProjectile fire) {
			// Fireball-style projectiles keep accelerating along their power vector, so it is
			// reset to 0.1 per unit of the new direction.
			fire.f_36813_ = d.f_82479_ * 0.1D;
			fire.f_36814_ = d.f_82480_ * 0.1D;
			fire.f_36815_ = d.f_82481_ * 0.1D;
		}
		shot.f_19812_ = true;
		shot.f_19864_ = true;
	}

	/** Reverses a supported shot back toward its shooter, or against its own motion. */
	public static boolean reflect(Projectile shot, ServerPlayer caster) {
		// Refuses shots already owned by the caster or held by Blue; dragon fireballs are allowed
		// here.
		if (!supported(shot, false) || shot.m_19749_() == caster
			|| shot.getPersistentData().m_128441_("TojiBlueHeld")) return false;
		Entity shooter = shot.m_19749_();
		// Aims at the shooter's eyes when the shooter is alive in the same level; otherwise the
		// shot's own motion is reversed.
		Vec3 direction = shooter == null || !shooter.m_6084_() || shooter.m_9236_() != shot.m_9236_()
			? shot.m_20184_().m_82548_() : shooter.m_146892_().m_82546_(shot.m_20182_());
		// Keeps the current speed clamped to 0.8..4, so a shot at 6 returns at 4 and one at 0.3
		// returns at 0.8.
		launch(shot, caster, direction, Math.max(0.8D, Math.min(4D, shot.m_20184_().m_82553_())));
		return true;
	}
}
