// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.Nameable;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity that holds items and may carry a custom name. */
public class BaseContainerBlockEntity extends BlockEntity implements Container, Nameable {
    private Component name;

    public BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void m_58638_(Component name) {
        this.name = name;
    }

    @Override
    public Component m_7770_() {
        return name;
    }

    @Override
    public Component m_7755_() {
        return name != null ? name : Component.m_237113_("Container");
    }

    @Override
    public void m_6596_() {
        super.m_6596_();
    }
}
