// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.ai.util;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Random walk targets around a mob (on its own level: the stand-in ground is flat). */
public class DefaultRandomPos {
    public static Vec3 m_148403_(PathfinderMob mob, int horizontal, int vertical) {
        RandomSource random = mob.m_217043_();
        double angle = random.m_188500_() * Math.PI * 2;
        double distance = 1 + random.m_188500_() * (horizontal - 1);
        return new Vec3(mob.m_20185_() + Math.cos(angle) * distance, mob.m_20186_(), mob.m_20189_() + Math.sin(angle) * distance);
    }

    public static Vec3 m_148407_(PathfinderMob mob, int horizontal, int vertical, Vec3 avoid) {
        double dx = mob.m_20185_() - avoid.f_82479_;
        double dz = mob.m_20189_() - avoid.f_82481_;
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 1.0E-4) return m_148403_(mob, horizontal, vertical);
        double distance = horizontal * (0.5 + 0.5 * mob.m_217043_().m_188500_());
        return new Vec3(mob.m_20185_() + dx / length * distance, mob.m_20186_(), mob.m_20189_() + dz / length * distance);
    }
}
