// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

/** Something entities can be found in, by box and predicate. */
public interface EntityGetter {
    List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate);

    <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate);

    List<? extends Player> m_6907_();

    default List<Entity> m_45933_(Entity except, AABB box) {
        return m_6249_(except, box, e -> true);
    }

    default List<Entity> getEntities(Entity except, AABB box) {
        return m_45933_(except, box);
    }

    default List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        return m_6249_(except, box, predicate);
    }

    default <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return m_142425_(EntityTypeTest.m_156916_(type), box, predicate);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return m_6443_(type, box, predicate);
    }

    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> true);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return m_45976_(type, box);
    }

    /** The nearest player within distance of the point (any distance when it is negative). */
    default Player m_5788_(double x, double y, double z, double distance, Predicate<Entity> predicate) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : m_6907_()) {
            if (predicate != null && !predicate.test(p)) continue;
            double d = p.m_20275_(x, y, z);
            if ((distance < 0 || d < distance * distance) && d < bestSq) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    /** The nearest player that is not a spectator; survival players only when the flag is set. */
    default Player m_45924_(double x, double y, double z, double distance, boolean survivalOnly) {
        return m_5788_(x, y, z, distance, p -> !p.m_5833_() && !(survivalOnly && ((Player) p).m_7500_()));
    }

    default Player m_45930_(Entity entity, double distance) {
        return m_5788_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), distance, null);
    }

    default Player m_46003_(UUID id) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }
}
