// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

/** A chest (or barrel): 27 slots that may still be an unrolled loot table. */
public class ChestBlockEntity extends RandomizableContainerBlockEntity {
    /** CHEST: made by the chest blocks and the barrel. */
    public static final BlockEntityType<ChestBlockEntity> TYPE = new BlockEntityType<>(ChestBlockEntity::new, java.util.Set.of());

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    public Component m_7755_() {
        return m_7770_() != null ? m_7770_() : Component.m_237115_("container.chest");
    }
}
