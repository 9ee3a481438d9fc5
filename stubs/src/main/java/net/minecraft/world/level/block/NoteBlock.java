// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class NoteBlock extends Block {
    public NoteBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The pitch of a note: 12 is the base pitch 1.0, each step a semitone. */
    public static float m_276981_(int note) {
        return (float) Math.pow(2.0, (note - 12) / 12.0);
    }
}
