/*
 * Places one template-based structure piece in two modes: a vault built from the
 * cursed_shrine/vault template, and an arena built from cursed_shrine/arena through arena(), which
 * sets altarLocal and arenaRadius. Whether altarLocal is set decides what altar(), radius() and
 * surface() return. It is saved and reloaded through the AltarLocal tag, so a piece keeps its
 * mode. During placement an arena first fills columns under a round footprint, then the template
 * is placed, and a data marker named toji_cursed_shrine registers the altar with ShrineData using
 * radius().
 */
package nl.dorranor.toji.shrine;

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
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import nl.dorranor.toji.village.SocietyWorldgen;

public final class ShrinePiece extends TemplateStructurePiece {
    /**
     * Serves as both the altar offset and the radius of vault pieces; newly built pieces start at
     * 14, while reloaded pieces without an AltarOffset tag get 8.
     */
    private int offset = 14;

    /**
     * Non-null only for arena pieces; null marks a vault piece in altar(), radius(), surface() and
     * saving.
     */
    private BlockPos altarLocal;
    private int arenaRadius;

    private static final ResourceLocation TEMPLATE = new ResourceLocation("tojisurvival", "cursed_shrine/vault");
    public static final ResourceLocation ARENA = new ResourceLocation("tojisurvival", "cursed_shrine/arena");
    public static final BlockPos ARENA_ALTAR = new BlockPos(17, 3, 17);
    public static final int ARENA_RADIUS = 15;

    public ShrinePiece(StructureTemplateManager manager, BlockPos at) {
        // Vault constructor: altarLocal stays null, so the piece never runs the surface fill.
        super(SocietyWorldgen.SHRINE_PIECE.get(), 0, manager, TEMPLATE, TEMPLATE.toString(), settings(), at);
    }

    private ShrinePiece(StructureTemplateManager manager, ResourceLocation template, BlockPos at) {
        super(SocietyWorldgen.SHRINE_PIECE.get(), 0, manager, template, template.toString(), settings(), at);
    }

    public static ShrinePiece arena(StructureTemplateManager manager, BlockPos at) {
        ShrinePiece piece = new ShrinePiece(manager, ARENA, at);
        // The fields are set after construction because the shared private constructor does not
        // take them.
        piece.altarLocal = ARENA_ALTAR;
        piece.arenaRadius = ARENA_RADIUS;
        return piece;
    }

    public ShrinePiece(StructureTemplateManager manager, CompoundTag tag) {
        // The same settings() are rebuilt on load, so a reloaded piece places its template the
        // same way as a new one.
        super(SocietyWorldgen.SHRINE_PIECE.get(), tag, manager, id -> settings());
        this.offset = tag.m_128441_("AltarOffset") ? tag.m_128451_("AltarOffset") : 8;
        // AltarLocal is written only for arena pieces, so its presence restores arena mode;
        // ArenaRadius is read only alongside it.
        if (tag.m_128441_("AltarLocal")) {
            this.altarLocal = BlockPos.m_122022_(tag.m_128454_("AltarLocal"));
            this.arenaRadius = tag.m_128451_("ArenaRadius");
        }
    }

    private static StructurePlaceSettings settings() {
        // Shared by every constructor; the BlockIgnoreProcessor skips the one listed block type
        // when the template is placed.
        return new StructurePlaceSettings()
            .m_74402_(true)
            .m_74392_(true)
            .m_74383_(new BlockIgnoreProcessor(List.of(Blocks.f_50454_)));
    }

    public BlockPos altar() {
        return altarLocal != null ? this.f_73658_.m_121955_(altarLocal) : this.f_73658_.m_7918_(offset, 2, offset);
    }

    public int radius() {
        // Arena pieces report arenaRadius, which is 15 when built through arena(); vault pieces
        // report offset, which is 14, or 8 after a reload without the tag.
        return altarLocal != null ? arenaRadius : offset;
    }

    public boolean surface() {
        return altarLocal != null;
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        super.m_183620_(context, tag);
        tag.m_128405_("AltarOffset", offset);
        if (altarLocal != null) {
            tag.m_128356_("AltarLocal", altarLocal.m_121878_());
            tag.m_128405_("ArenaRadius", arenaRadius);
        }
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBounds, ChunkPos chunk, BlockPos pivot) {
        // Arena pieces get ground filled below the template before it is placed; vault pieces go
        // straight to the template.
        if (surface()) {
            BlockPos centre = altar();
            int base = this.f_73658_.m_123342_();
            // Only the overlap of f_73383_ and chunkBounds is walked, so each chunk pass fills
            // only its own columns.
            for (int x = Math.max(this.f_73383_.m_162395_(), chunkBounds.m_162395_());
                 x <= Math.min(this.f_73383_.m_162399_(), chunkBounds.m_162399_()); x++) {
                for (int z = Math.max(this.f_73383_.m_162398_(), chunkBounds.m_162398_());
                     z <= Math.min(this.f_73383_.m_162401_(), chunkBounds.m_162401_()); z++) {
                    double dx = x - centre.m_123341_();
                    double dz = z - centre.m_123343_();
                    // The approach strip keeps columns within 3 of the centre on x and 13 or more
                    // past it on z. For dx 2, dz 17 the sum is 293, which exceeds 16.6 squared
                    // (275.56), yet the column is still filled. For dx 10, dz 14 the sum is 296
                    // and the column is skipped.
                    boolean approach = Math.abs(dx) <= 3 && dz >= 13;
                    if (dx * dx + dz * dz > 16.6 * 16.6 && !approach) continue;
                    // Walks down from one below base for at most 24 blocks, stopping above
                    // level.m_141937_() or at the first block that meets the break test. The top
                    // two blocks get one block type and deeper ones another.
                    for (int depth = 1; depth <= 24 && base - depth > level.m_141937_(); depth++) {
                        BlockPos at = new BlockPos(x, base - depth, z);
                        BlockState old = level.m_8055_(at);
                        if (old.m_280296_() && old.m_60819_().m_76178_()) break;
                        level.m_7731_(at, depth <= 2 ? Blocks.f_152551_.m_49966_()
                                                      : Blocks.f_50069_.m_49966_(), 2);
                    }
                }
            }
        }
        // Runs after the fill so the template lands on the filled ground.
        super.m_213694_(level, structures, generator, random, chunkBounds, chunk, pivot);
    }

    @Override
    protected void m_213704_(String name, BlockPos pos, ServerLevelAccessor level,
                                    RandomSource random, BoundingBox box) {
        if (!name.equals("toji_cursed_shrine")) {
            return;
        }
        // The marker position gets a block first. Registration is then handed to execute as a task
        // rather than run inside this call, passing radius(), so arenas register arenaRadius and
        // vaults register offset.
        level.m_7731_(pos, Blocks.f_152593_.m_49966_(), 2);
        ServerLevel world = level.m_6018_();
        world.m_7654_().execute(() -> ShrineData.get(world).register(pos, radius()));
    }
}
