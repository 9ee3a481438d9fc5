/*
 * Helpers that keep raid defenders near home: a squared horizontal distance to home, a target
 * filter used while defending, and the choice of an outdoor post beside the home plot. outdoorPost
 * looks up the defender's site in the shared SocietyRaidData and finds the plot containing home.
 * It then tries up to 16 rotating candidate spots around that plot and claims the first reachable
 * one in the data's post map.
 */
package nl.dorranor.toji.raids;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.dorranor.toji.village.JujutsuSorcerer;

public final class SocietyDefense {
    /**
     * Returns the squared X/Z distance and ignores Y, so the limits 1024 and 1600 used below mean
     * 32 and 40 blocks; home is m_21534_() when m_21536_() holds, otherwise m_20183_().
     */
    public static double homeDistance(JujutsuSorcerer m, BlockPos p) {
        BlockPos h = m.m_21536_() ? m.m_21534_() : m.m_20183_();
        double x = p.m_123341_() - h.m_123341_(), z = p.m_123343_() - h.m_123343_(); return x * x + z * z;
    }
    public static boolean targetAllowed(JujutsuSorcerer m, LivingEntity t) {
        // Sorcerers that are not defending may target anything, and returning defenders may target
        // nothing; otherwise t must be within 32 blocks of home, or 40 if t is already m_5448_(),
        // so a current target is kept a little longer.
        return !m.raidDefending() || (!m.raidReturning() && homeDistance(m, t.m_20183_()) <= (m.m_5448_() == t ? 1600 : 1024));
    }
    public static BlockPos outdoorPost(JujutsuSorcerer m) {
        ServerLevel level = (ServerLevel) m.m_9236_(); SocietyRaidData data = SocietyRaidData.get(level); SocietyRaidData.Site site = data.defender(m.m_20148_()); if (site == null) return null;
        BlockPos home = m.m_21536_() ? m.m_21534_() : m.m_20183_();
        // Picks a plot whose X/Z span holds home; where several do, the one whose lowest Y is
        // nearest home's Y wins.
        BoundingBox plot = site.plots.stream().filter(b -> home.m_123341_() >= b.m_162395_() && home.m_123341_() <= b.m_162399_() && home.m_123343_() >= b.m_162398_() && home.m_123343_() <= b.m_162401_()).min(Comparator.comparingInt(b -> Math.abs(home.m_123342_() - b.m_162396_()))).orElse(null);
        // The start index mixes the UUID hash with level time in 100-tick steps, so defenders and
        // moments differ; floorMod keeps it in 0..15 even for a negative hash.
        if (plot == null) return null; int first = Math.floorMod(m.m_20148_().hashCode() + (int) (level.m_46467_() / 100), 16); int paths = 0;
        // 16 candidate spots: four per side, three blocks outside the home plot
        for (int n = 0; n < 16; n++) {
            // Walks all 16 indices once, wrapping: first 14 gives 14, 15, 0 … 13; side is i/4 and
            // slot is i%4.
            int i = (first + n) % 16, side = i / 4, slot = i % 4;
            // Slot spaces spots at 1/5 to 4/5 along the plot, e.g. minX 0, maxX 20, slot 2 gives 0
            // + 20*3/5 = 12.
            int x = plot.m_162395_() + (plot.m_162399_() - plot.m_162395_()) * (slot + 1) / 5, z = plot.m_162398_() + (plot.m_162401_() - plot.m_162398_()) * (slot + 1) / 5;
            if (side == 0) x = plot.m_162395_() - 3; else if (side == 1) x = plot.m_162399_() + 3; else if (side == 2) z = plot.m_162398_() - 3; else z = plot.m_162401_() + 3;
            BlockPos flat = new BlockPos(x, home.m_123342_(), z);
            // Cheap checks come before the heightmap read: spots over 32 blocks from home are
            // dropped, which keeps the post inside the target radius above.
            if (homeDistance(m, flat) > 1024 || !level.m_46805_(flat)) continue;
            BlockPos p = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            // The spot must lie outside every plot of the site, not only the home plot, since a
            // neighbouring plot may start within three blocks.
            if (level.m_6425_(p).m_76178_() && level.m_8055_(p.m_7495_()).m_280296_() && level.m_45527_(p) && site.plots.stream().noneMatch(b -> p.m_123341_() >= b.m_162395_() && p.m_123341_() <= b.m_162399_() && p.m_123343_() >= b.m_162398_() && p.m_123343_() <= b.m_162401_())) {
                // The box is the mob's width and height, centred on p and raised by half its
                // height so it stands on the surface.
                if (!level.m_45756_(m, AABB.m_165882_(Vec3.m_82539_(p).m_82520_(0, m.m_20206_() / 2f, 0), m.m_20205_(), m.m_20206_(), m.m_20205_()))) continue;
                // Pathfinding is counted even when it yields no path, so at most three paths are
                // tried per call; a spot is taken only if the path reaches it and no other
                // defender holds it.
                Path path = m.m_21573_().m_7864_(p, 0); paths++; if (path != null && path.m_77403_() && data.claimPost(m.m_20148_(), p)) return p; if (paths >= 3) return null;
            }
        }
        return null;
    }
    private SocietyDefense() {}
}
