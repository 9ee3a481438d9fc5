// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A piece that places a saved template; data markers in it go to m_213704_. */
public class TemplateStructurePiece extends StructurePiece {
    protected final String f_163658_;
    protected StructureTemplate f_73656_;
    protected StructurePlaceSettings f_73657_;
    protected BlockPos f_73658_;

    public TemplateStructurePiece(StructurePieceType type, int genDepth, StructureTemplateManager manager, ResourceLocation location,
                                  String templateName, StructurePlaceSettings settings, BlockPos pos) {
        super(type, genDepth, manager.m_230359_(location).m_74633_(settings, pos));
        this.f_163658_ = templateName;
        this.f_73658_ = pos;
        this.f_73657_ = settings;
        this.f_73656_ = manager.m_230359_(location);
    }

    public TemplateStructurePiece(StructurePieceType type, CompoundTag tag, StructureTemplateManager manager,
                                  Function<ResourceLocation, StructurePlaceSettings> settings) {
        super(type, tag);
        this.f_163658_ = tag.m_128461_("Template");
        this.f_73658_ = new BlockPos(tag.m_128451_("TPX"), tag.m_128451_("TPY"), tag.m_128451_("TPZ"));
        ResourceLocation location = new ResourceLocation(f_163658_);
        this.f_73656_ = manager.m_230359_(location);
        this.f_73657_ = settings.apply(location);
        this.f_73383_ = f_73656_.m_74633_(f_73657_, f_73658_);
    }

    @Override
    public void m_6324_(int dx, int dy, int dz) {
        super.m_6324_(dx, dy, dz);
        this.f_73658_ = f_73658_.m_7918_(dx, dy, dz);
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128405_("TPX", f_73658_.m_123341_());
        tag.m_128405_("TPY", f_73658_.m_123342_());
        tag.m_128405_("TPZ", f_73658_.m_123343_());
        tag.m_128359_("Template", f_163658_);
    }

    /** Places the template clipped to the chunk, then hands each data marker in the chunk to m_213704_. */
    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
                          BoundingBox chunkBounds, ChunkPos chunk, BlockPos pivot) {
        f_73657_.m_74381_(chunkBounds);
        this.f_73383_ = f_73656_.m_74633_(f_73657_, f_73658_);
        if (f_73656_.m_230328_(level, f_73658_, pivot, f_73657_, random, 2)) {
            for (StructureTemplate.StructureBlockInfo info : f_73656_.m_74603_(f_73658_, f_73657_, Blocks.f_50677_)) {
                if (info.f_74677_() == null || !chunkBounds.m_71051_(info.f_74675_())) continue;
                // Any structure block with a metadata key counts here; Minecraft instead reads the
                // block's mode and hands on only blocks in data mode.
                if (info.f_74677_().m_128441_("metadata")) {
                    m_213704_(info.f_74677_().m_128461_("metadata"), info.f_74675_(), level, random, chunkBounds);
                }
            }
        }
    }

    /**
     * The body is empty in this stub, while in Minecraft this method is abstract, so every
     * template piece there must supply it.
     */
    protected void m_213704_(String name, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box) {
    }
}
