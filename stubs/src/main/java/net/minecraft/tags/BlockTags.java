// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Tags of the game that the mod checks, each named by its field unless the caller names it. */
public class BlockTags {
    public static final TagKey<Block> f_13029_ = create("f_13029_");
    public static final TagKey<Block> f_13035_ = create("f_13035_");
    public static final TagKey<Block> f_13037_ = create("f_13037_");
    public static final TagKey<Block> f_13038_ = create("f_13038_");
    public static final TagKey<Block> f_13039_ = create("f_13039_");
    public static final TagKey<Block> f_13041_ = create("f_13041_");
    public static final TagKey<Block> f_13061_ = create("f_13061_");
    public static final TagKey<Block> f_13073_ = create("f_13073_");
    public static final TagKey<Block> f_13076_ = create("f_13076_");
    public static final TagKey<Block> f_13082_ = create("f_13082_");
    public static final TagKey<Block> f_13091_ = create("f_13091_");
    public static final TagKey<Block> f_13095_ = create("f_13095_");
    public static final TagKey<Block> f_13104_ = create("f_13104_");
    public static final TagKey<Block> f_13106_ = create("f_13106_");
    public static final TagKey<Block> f_144274_ = create("f_144274_");
    public static final TagKey<Block> f_198156_ = create("f_198156_");

    public static TagKey<Block> create(ResourceLocation id) {
        return TagKey.m_203882_(Registries.f_256747_, id);
    }

    private static TagKey<Block> create(String name) {
        return create(new ResourceLocation("minecraft", name));
    }
}
