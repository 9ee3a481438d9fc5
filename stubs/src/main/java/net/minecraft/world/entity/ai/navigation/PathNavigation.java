// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/** Straight-line navigation: a path is the line of block nodes from the mob to the target, walked node by node. */
public class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    protected Path f_26496_;
    protected double f_26497_;
    private float maxVisitedNodesMultiplier = 1.0F;
    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    public void m_26529_(float multiplier) {
        this.maxVisitedNodesMultiplier = multiplier;
    }

    public void m_7008_(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean m_26576_() {
        return canFloat;
    }

    public Path m_7864_(BlockPos target, int accuracy) {
        return m_148222_(Set.of(target), 8, false, accuracy, (float) f_26494_.m_21133_(Attributes.f_22277_));
    }

    public Path m_6570_(Entity entity, int accuracy) {
        // In this stub, entity targets take reach 8 through the block overload. The game uses
        // reach 16 for entities.
        return m_7864_(entity.m_20183_(), accuracy);
    }

    /** Builds the straight line toward the nearest target within range (scaled by the visited-nodes multiplier). */
    protected Path m_148222_(Set<BlockPos> targets, int reach, boolean infinite, int accuracy, float followRange) {
        if (targets.isEmpty()) return null;
        BlockPos from = f_26494_.m_20183_();
        BlockPos target = null;
        for (BlockPos candidate : targets) {
            if (target == null || candidate.m_123331_(from) < target.m_123331_(from)) target = candidate;
        }
        // In the game this multiplier limits how many nodes the pathfinder may visit. Here it
        // stretches a straight-line length instead.
        double range = followRange * maxVisitedNodesMultiplier + reach;
        boolean reached = Math.sqrt(target.m_123331_(from)) <= range + accuracy;
        List<Node> nodes = new ArrayList<>();
        int dx = target.m_123341_() - from.m_123341_();
        int dy = target.m_123342_() - from.m_123342_();
        int dz = target.m_123343_() - from.m_123343_();
        int steps = Math.max(1, Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))));
        int limit = reached ? steps : (int) Math.max(1, range);
        for (int i = 1; i <= Math.min(steps, limit); i++) {
            nodes.add(new Node(from.m_123341_() + Math.round((float) dx * i / steps),
                    from.m_123342_() + Math.round((float) dy * i / steps),
                    from.m_123343_() + Math.round((float) dz * i / steps)));
        }
        return new Path(nodes, target, reached);
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        return m_26536_(m_7864_(BlockPos.m_274561_(x, y, z), 1), speed);
    }

    public boolean m_5624_(Entity entity, double speed) {
        return m_26536_(m_6570_(entity, 1), speed);
    }

    public boolean m_26536_(Path path, double speed) {
        if (path == null || path.m_77398_() == 0) {
            f_26496_ = null;
            return false;
        }
        f_26496_ = path;
        f_26497_ = speed;
        return true;
    }

    public Path m_26570_() {
        return f_26496_;
    }

    public boolean m_26571_() {
        return f_26496_ == null || f_26496_.m_77392_();
    }

    public void m_26573_() {
        f_26496_ = null;
    }

    /** Advances past nodes the mob has reached and steers toward the next one. */
    public void m_7638_() {
        if (m_26571_()) return;
        while (!f_26496_.m_77392_()) {
            Node node = f_26496_.m_77375_(f_26496_.m_77399_());
            double dx = node.f_77271_ + 0.5 - f_26494_.m_20185_();
            double dz = node.f_77273_ + 0.5 - f_26494_.m_20189_();
            double reach = Math.max(0.5, f_26494_.m_20205_() / 2.0);
            if (dx * dx + dz * dz > reach * reach) break;
            f_26496_.m_77374_();
        }
        // When the path ends, this stub aims the move control at the mob's own spot, which the
        // game does not do. This stub also has no stuck detection or path recomputation.
        if (m_26571_()) {
            f_26494_.m_21566_().m_6849_(f_26494_.m_20185_(), f_26494_.m_20186_(), f_26494_.m_20189_(), f_26497_);
            return;
        }
        Node next = f_26496_.m_77375_(f_26496_.m_77399_());
        f_26494_.m_21566_().m_6849_(next.f_77271_ + 0.5, next.f_77272_, next.f_77273_ + 0.5, f_26497_);
    }
}
