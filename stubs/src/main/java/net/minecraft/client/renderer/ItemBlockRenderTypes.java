// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;

/** The render type each block is drawn with, where set. */
public class ItemBlockRenderTypes {
    private static final Map<Block, RenderType> TYPES = new HashMap<>();

    public static void setRenderLayer(Block block, RenderType type) {
        TYPES.put(block, type);
    }

    public static RenderType renderType(Block block) {
        return TYPES.get(block);
    }
}
