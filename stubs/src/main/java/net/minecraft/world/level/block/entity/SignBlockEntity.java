// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A sign: a text on its front and on its back. */
public class SignBlockEntity extends BlockEntity {
    private SignText front = new SignText();
    private SignText back = new SignText();

    public SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public SignText m_277157_(boolean isFront) {
        return isFront ? front : back;
    }

    public boolean m_276956_(SignText text, boolean isFront) {
        if (isFront) front = text;
        else back = text;
        m_6596_();
        return true;
    }
}
