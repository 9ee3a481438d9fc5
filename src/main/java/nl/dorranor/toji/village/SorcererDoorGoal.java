/*
 * Extends the door goal so that a society resident can still claim a door when the superclass
 * check fails. It scans a short window of the current navigation path for a matching door block.
 * When that door is close enough, it sets the inherited door position and flag and returns true.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

final class SorcererDoorGoal extends OpenDoorGoal {
    private final JujutsuSorcerer sorcerer;

    SorcererDoorGoal(JujutsuSorcerer sorcerer) {
        super(sorcerer, true);
        this.sorcerer = sorcerer;
    }

    @Override
    public boolean m_8036_() {
        if (super.m_8036_()) return true;
        if (!sorcerer.societyResident()) return false;
        Path path = sorcerer.m_21573_().m_26570_();
        if (path == null || path.m_77398_() == 0) return false;
        // Look for a closed wooden door around the current path node, from one node back to three ahead.
        int first = Math.max(0, path.m_77399_() - 1);
        // Window example: with current index 5 and 20 nodes, indices 4 to 7 are tested; the min
        // keeps the bound inside the node count.
        int last = Math.min(path.m_77398_(), path.m_77399_() + 3);
        for (int i = first; i < last; i++) {
            Node node = path.m_77375_(i);
            BlockPos candidate = node.m_77288_().m_7494_();
            BlockState state = sorcerer.m_9236_().m_8055_(candidate);
            if (!state.m_204336_(BlockTags.f_13095_) || state.m_61143_(DoorBlock.f_52727_)) continue;
            // The node block's centre is offset by 0.5 on both horizontal axes and the sorcerer's
            // own Y is passed, so height adds nothing before the comparison with 2.25.
            if (sorcerer.m_20275_(node.f_77271_ + 0.5, sorcerer.m_20186_(), node.f_77273_ + 0.5) < 2.25) {
                f_25190_ = candidate;
                f_25191_ = true;
                return true;
            }
        }
        return false;
    }
}
