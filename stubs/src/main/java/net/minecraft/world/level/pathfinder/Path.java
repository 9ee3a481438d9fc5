// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

/** The nodes from a start towards a target, and how far along them a walker is. */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public int m_77398_() {
        return nodes.size();
    }

    public Node m_77375_(int index) {
        return nodes.get(index);
    }

    public int m_77399_() {
        return nextNodeIndex;
    }

    public void m_77374_() {
        nextNodeIndex++;
    }

    public boolean m_77392_() {
        return nextNodeIndex >= nodes.size();
    }

    public boolean m_77403_() {
        return reached;
    }

}
