// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;

/** Puts each jigsaw block's final state (air when none is given) in its place. */
public class JigsawReplacementProcessor extends StructureProcessor {
    public static final JigsawReplacementProcessor f_74122_ = new JigsawReplacementProcessor();

    @Override
    public StructureTemplate.StructureBlockInfo m_7382_(LevelReader level, BlockPos offset, BlockPos pivot,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current,
            StructurePlaceSettings settings) {
        if (current.f_74677_() == null || !current.f_74677_().m_128441_("final_state")) return current;
        String finalState = current.f_74677_().m_128461_("final_state");
        return finalState.equals("minecraft:air") || finalState.isEmpty()
                ? new StructureTemplate.StructureBlockInfo(current.f_74675_(), Blocks.f_50016_.m_49966_(), null) : current;
    }
}
