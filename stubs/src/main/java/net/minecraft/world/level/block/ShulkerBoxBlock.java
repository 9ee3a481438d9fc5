// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ShulkerBoxBlock extends BaseEntityBlock {
    public ShulkerBoxBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
