/*
 * Reports whether a block position lies on ground reserved by Jujutsu Society or Meidenlife
 * structures, and strips vegetation above their paths. Both methods look up the two structures in
 * the registry. They then ask VillageStructureLookup for starts near the position that match
 * either structure, and walk each start's pieces. Road pieces settle reservation through their own
 * protects and cells. Building pieces settle it through their bounding box or their outdoorPaths
 * map. No state is kept between calls.
 */
package nl.dorranor.toji.village;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class SocietyPathProtection {
    /** Reserved footprints of existing Jujutsu Society pieces in this generation area. */
    public static boolean protects(WorldGenLevel world, BlockPos at) {
        ServerLevel level = world.m_6018_();
        Structure structure = level.m_9598_().m_175515_(Registries.f_256944_)
                .m_7745_(new ResourceLocation("tojisurvival", "jujutsu_society"));
        Structure meidenlife = level.m_9598_().m_175515_(Registries.f_256944_)
                .m_7745_(VillageTheme.MEIDENLIFE.structureId());
        if (structure == null && meidenlife == null || !world.m_46805_(at)) return false;
        for (StructureStart start : VillageStructureLookup.availableStarts(world, at,
                s -> s == structure || s == meidenlife)) {
            for (StructurePiece piece : start.m_73602_()) {
                // One matching piece is enough. A road piece counts when its protects accepts the
                // position. A building piece counts when its box covers the position's x and z. y
                // is never compared, so the whole column over a building's footprint is reserved.
                if (piece instanceof SocietyRoadPiece road && road.protects(at)
                        || piece instanceof SocietyBuildingPiece building
                        && at.m_123341_() >= building.m_73547_().m_162395_()
                        && at.m_123341_() <= building.m_73547_().m_162399_()
                        && at.m_123343_() >= building.m_73547_().m_162398_()
                        && at.m_123343_() <= building.m_73547_().m_162401_()) return true;
            }
        }
        return false;
    }

    /** Removes vegetation that overlaps existing Society paths near the origin. */
    public static void clearTreeOverlap(WorldGenLevel world, BlockPos origin) {
        ServerLevel level = world.m_6018_();
        Structure structure = level.m_9598_().m_175515_(Registries.f_256944_)
                .m_7745_(new ResourceLocation("tojisurvival", "jujutsu_society"));
        Structure meidenlife = level.m_9598_().m_175515_(Registries.f_256944_)
                .m_7745_(VillageTheme.MEIDENLIFE.structureId());
        if (structure == null && meidenlife == null) return;
        for (StructureStart start : VillageStructureLookup.availableStarts(world, origin,
                s -> s == structure || s == meidenlife)) {
            for (StructurePiece piece : start.m_73602_()) {
                if (!(piece instanceof SocietyRoadPiece road)) continue;
                for (BlockPos ground : road.cells()) {
                    if (Math.abs(ground.m_123341_() - origin.m_123341_()) > 16
                            || Math.abs(ground.m_123343_() - origin.m_123343_()) > 16
                            || !world.m_46805_(ground)) continue;
                    // Scans up to 64 blocks above each road cell and stops below the world's
                    // height limit. A cell at y 300 with a limit of 320 is scanned from y 301
                    // through 319.
                    for (int y = 1; y <= 64 && ground.m_123342_() + y < world.m_151558_(); y++) {
                        BlockPos at = ground.m_6630_(y);
                        BlockState state = world.m_8055_(at);
                        // On road cells a block is removed only if it is nature and also forbidden
                        // at that spot. Inside a WorldGenRegion the position must also pass
                        // region.m_180807_; outside such a region that test is skipped.
                        if (VillageNatureProtection.nature(state) && VillageNatureProtection.forbidden(world, at, state)
                                && (!(world instanceof WorldGenRegion region) || region.m_180807_(at)))
                            world.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
        for (StructureStart start : VillageStructureLookup.availableStarts(world, origin,
                s -> s == structure || s == meidenlife)) {
            for (StructurePiece piece : start.m_73602_()) {
                if (!(piece instanceof SocietyBuildingPiece building)) continue;
                // Each entry maps a packed column key to a base height. The key is unpacked into x
                // and z with the ChunkPos helpers, and the upward scan starts just above the
                // value.
                for (var entry : building.outdoorPaths().entrySet()) {
                    int x = ChunkPos.m_45592_(entry.getKey());
                    int z = ChunkPos.m_45602_(entry.getKey());
                    if (Math.abs(x - origin.m_123341_()) > 16 || Math.abs(z - origin.m_123343_()) > 16) continue;
                    for (int dy = 1; dy <= 64 && entry.getValue() + dy < world.m_151558_(); dy++) {
                        BlockPos at = new BlockPos(x, entry.getValue() + dy, z);
                        if (!world.m_46805_(at) || world instanceof WorldGenRegion region && !region.m_180807_(at)) continue;
                        // Unlike the road pass, any nature block here is removed without the
                        // forbidden test. The loaded check is made for every scanned block, not
                        // only for the base cell.
                        if (VillageNatureProtection.nature(world.m_8055_(at)))
                            world.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
    }

    private SocietyPathProtection() {}
}
