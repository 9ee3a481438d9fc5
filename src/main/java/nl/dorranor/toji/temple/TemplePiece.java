/*
 * Places the cursed temple template and prepares the ground beneath it. Before the template is
 * placed, each chunk's pass fills a foundation under its share of the footprint. During placement,
 * the marker named toji_cursed_temple is replaced with a block, and its position is queued for
 * registration in TempleData with RADIUS. That registration links generated temples to their saved
 * records.
 */
package nl.dorranor.toji.temple;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import nl.dorranor.toji.village.SocietyWorldgen;

public final class TemplePiece extends TemplateStructurePiece {
    public static final ResourceLocation TEMPLATE = new ResourceLocation("tojisurvival", "cursed_temple/temple");
    /**
     * Offset of the altar inside the template; altar() adds it to the piece's template position,
     * and the structure uses it when choosing the origin.
     */
    public static final BlockPos ALTAR = new BlockPos(23, 1, 30);
    public static final int RADIUS = 24;

    public TemplePiece(StructureTemplateManager manager, BlockPos at) {
        super(SocietyWorldgen.TEMPLE_PIECE.get(), 0, manager, TEMPLATE, TEMPLATE.toString(), settings(), at);
    }

    /**
     * Rebuilds a piece from saved data, reusing the same placement settings as the constructor for
     * a fresh piece.
     */
    public TemplePiece(StructureTemplateManager manager, CompoundTag tag) {
        super(SocietyWorldgen.TEMPLE_PIECE.get(), tag, manager, id -> settings());
    }

    private static StructurePlaceSettings settings() {
        return new StructurePlaceSettings().m_74402_(true).m_74392_(true)
            .m_74383_(new BlockIgnoreProcessor(List.of(Blocks.f_50454_)));
    }

    public BlockPos altar() { return this.f_73658_.m_121955_(ALTAR); }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox chunkBounds, ChunkPos chunk, BlockPos pivot) {
        int base = this.f_73658_.m_123342_();
        // Fill the space under the footprint down to solid ground as a foundation
        for (int x = Math.max(this.f_73383_.m_162395_(), chunkBounds.m_162395_()); x <= Math.min(this.f_73383_.m_162399_(), chunkBounds.m_162399_()); x++) {
            for (int z = Math.max(this.f_73383_.m_162398_(), chunkBounds.m_162398_()); z <= Math.min(this.f_73383_.m_162401_(), chunkBounds.m_162401_()); z++) {
                // Stops after 24 blocks or when the next position would no longer be above
                // m_141937_. With base 62, depths 1 and 2 (y 61 and 60) get the first block type,
                // and y 59 down to 38 get the second.
                for (int depth = 1; depth <= 24 && base - depth > level.m_141937_(); depth++) {
                    BlockPos at = new BlockPos(x, base - depth, z);
                    BlockState old = level.m_8055_(at);
                    if (old.m_280296_() && old.m_60819_().m_76178_()) break;
                    level.m_7731_(at, depth <= 2 ? Blocks.f_50652_.m_49966_() : Blocks.f_50069_.m_49966_(), 2);
                }
            }
        }
        super.m_213694_(level, structures, generator, random, chunkBounds, chunk, pivot);
    }

    @Override
    protected void m_213704_(String name, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box) {
        if (!name.equals("toji_cursed_temple")) return;
        level.m_7731_(pos, Blocks.f_50225_.m_49966_(), 2);
        // Registration is queued as a task instead of running during placement. Because register
        // keeps existing records, a repeated marker at the same altar does not reset that temple's
        // state.
        ServerLevel world = level.m_6018_(); world.m_7654_().execute(() -> TempleData.get(world).register(pos, RADIUS));
    }
}
