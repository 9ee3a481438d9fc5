package nl.dorranor.toji.abilities.gojo;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Segment hitbox intersection expanded by a symmetric projectile radius. */
final class ProjectileHitbox {
	static boolean intersects(AABB target, Vec3 start, Vec3 end, double radius) {
		// Growing the box by the radius treats the shot as a box-shaped sweep, so corners reach
		// slightly farther than a true radius would.
		AABB bounds = target.m_82400_(radius);
		return bounds.m_82390_(start) || bounds.m_82390_(end)
			|| bounds.m_82371_(start, end).isPresent();
	}
}
