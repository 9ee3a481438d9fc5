/*
 * Decides whether a block state is plant growth that must not stay at a spot inside this mod's two
 * village structure types. vines feeds nature, and forbidden uses both: it rejects non-plant
 * states first, then checks each nearby structure start's pieces against the position.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class VillageNatureProtection {
    public static final TagKey<Block> VEGETATION = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("tojisurvival", "path_vegetation"));
    private VillageNatureProtection() {}
    /**
     * True for one specific block, for any GrowingPlantBlock, or for any member of a block tag
     * except one excluded block.
     */
    public static boolean vines(BlockState state) { return state.m_60713_(Blocks.f_50191_) || state.m_60734_() instanceof GrowingPlantBlock || (state.m_204336_(BlockTags.f_13082_) && !state.m_60713_(Blocks.f_50155_)); }
    public static boolean nature(BlockState state) { return state.m_204336_(VEGETATION) || state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13035_) || state.m_60734_() instanceof BushBlock || vines(state); }
    public static boolean forbidden(ServerLevelAccessor world, BlockPos at, BlockState state) {
        if (!nature(state)) return false;
        // Only starts whose structure type id is tojisurvival:jujutsu_society or
        // tojisurvival:meidenlife_village are examined, and a type with no id is skipped.
        for (StructureStart start : VillageStructureLookup.availableStarts(world, at, type -> { var id = world.m_9598_().m_175515_(Registries.f_256944_).m_7981_(type); return id != null && id.m_135827_().equals("tojisurvival") && (id.m_135815_().equals("jujutsu_society") || id.m_135815_().equals("meidenlife_village")); })) {
            // roof is true when any building piece's box contains the position. A road then
            // forbids only vines there, so a flower on a road inside a building stays unless that
            // building protects it.
            boolean roof = start.m_73602_().stream().anyMatch(piece -> piece instanceof SocietyBuildingPiece && piece.m_73547_().m_71051_(at));
            for (StructurePiece piece : start.m_73602_()) {
                if (piece instanceof SocietyRoadPiece road && road.protects(at) && (!roof || vines(state))) return true;
                if (piece instanceof SocietyBuildingPiece building && (building.protectsOutdoorPath(at) || (vines(state) && piece.m_73547_().m_71051_(at)))) return true;
            }
        }
        return false;
    }
}
