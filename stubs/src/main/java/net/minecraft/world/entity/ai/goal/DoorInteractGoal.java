// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/** Finds a wooden door on the next nodes of the mob's path, and is done once the mob has walked through it. */
public abstract class DoorInteractGoal extends Goal {
    protected Mob f_25189_;
    protected BlockPos f_25190_ = BlockPos.f_121853_;
    protected boolean f_25191_;
    private boolean passed;
    private float doorOpenDirX;
    private float doorOpenDirZ;

    public DoorInteractGoal(Mob mob) {
        this.f_25189_ = mob;
    }

    protected void m_25195_(boolean open) {
        // This stub sets the block state directly, so no door sound or game event follows as with
        // Minecraft's door opening.
        if (!f_25191_) return;
        BlockState state = f_25189_.m_9236_().m_8055_(f_25190_);
        if (state.m_60734_() instanceof DoorBlock && state.m_61143_(DoorBlock.f_52727_) != open) {
            f_25189_.m_9236_().m_7731_(f_25190_, state.m_61124_(DoorBlock.f_52727_, open), 10);
        }
    }

    @Override
    public boolean m_8036_() {
        // Minecraft also requires a horizontal collision, scans path nodes from the first one, and
        // falls back to the block above the mob. This stub does none of these.
        if (!(f_25189_.m_21573_() instanceof GroundPathNavigation navigation) || !navigation.canOpenDoors()) return false;
        Path path = navigation.m_26570_();
        if (path == null || navigation.m_26571_()) return false;
        int from = path.m_77399_();
        for (int i = from; i < Math.min(from + 2, path.m_77398_()); i++) {
            Node node = path.m_77375_(i);
            BlockPos pos = new BlockPos(node.f_77271_, node.f_77272_ + 1, node.f_77273_);
            if (f_25189_.m_20275_(pos.m_123341_() + 0.5, f_25189_.m_20186_(), pos.m_123343_() + 0.5) > 2.25) continue;
            if (f_25189_.m_9236_().m_8055_(pos).m_204336_(BlockTags.f_13095_)) {
                f_25190_ = pos;
                f_25191_ = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        return !passed;
    }

    @Override
    public void m_8056_() {
        passed = false;
        doorOpenDirX = (float) (f_25190_.m_123341_() + 0.5 - f_25189_.m_20185_());
        doorOpenDirZ = (float) (f_25190_.m_123343_() + 0.5 - f_25189_.m_20189_());
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        float dx = (float) (f_25190_.m_123341_() + 0.5 - f_25189_.m_20185_());
        float dz = (float) (f_25190_.m_123343_() + 0.5 - f_25189_.m_20189_());
        if (doorOpenDirX * dx + doorOpenDirZ * dz < 0.0F) passed = true;
    }
}
