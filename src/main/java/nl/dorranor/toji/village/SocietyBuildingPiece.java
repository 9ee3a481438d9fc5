/*
 * Places one authored building template of a society village inside world generation, grading the
 * ground under its footprint before the template and adding loot, vine clearing, a plaza waystone
 * platform, foundations and at most one leader NPC after it. Every step in the post-process
 * override is clipped to the current chunk's box, so a building that spans several chunks is
 * finished piece by piece. outdoorPaths() derives, once per piece, the world columns of the open
 * stone approaches at ground level; protectsOutdoorPath() and permitsRoad() answer position
 * queries against this piece. rebuild() clears the box and reruns post-processing per chunk with
 * entities and the leader held back, restoring both flags afterwards. The save override and the
 * tag constructor keep rotation, ground values and leader state across reloads.
 */
package nl.dorranor.toji.village;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.registries.ForgeRegistries;

import nl.dorranor.toji.TojiContent;
import nl.dorranor.toji.guild.GuildHall;

/** A template building in a society village, with terrain grading, path protection and an optional leader NPC. */
public final class SocietyBuildingPiece extends TemplateStructurePiece {

    private final int groundMin;
    private final int groundOffset;
    /**
     * Filled lazily under the instance lock and published as an immutable map; volatile lets the
     * unlocked read in outdoorPaths() see a finished map.
     */
    private volatile Map<Long, Integer> outdoorPaths;
    /** Leader anchor position in template-local coordinates, transformed when this piece is placed. */
    private BlockPos leaderLocal;
    /** A leader NPC is spawned only for the chunk containing the anchor, but it must live exactly once. */
    private boolean leaderPlaced;

    /**
     * The anchor is stored as an immutable copy, so a caller reusing a mutable position cannot
     * move it later.
     */
    public void leaderAnchor(BlockPos local) { leaderLocal = local.m_7949_(); }
    public boolean leaderPlaced() { return leaderPlaced; }

    public net.minecraft.resources.ResourceLocation templateId() { return new net.minecraft.resources.ResourceLocation(f_163658_); }
    public Rotation rotation() { return f_73657_.m_74404_(); }
    public int groundOffset() { return groundOffset; }
    public BlockPos templateOrigin() { return f_73658_.m_7949_(); }

    /** Approximate point in front of the main door, in world coordinates. */
    public BlockPos gateFront() {
        // x is the middle of the template width, y is ground level, and z is eight blocks inside
        // the far edge for templates deeper than 24, else one block past it: depth 30 gives z 22,
        // depth 12 gives z 13.
        BlockPos local = new BlockPos(f_73656_.m_163801_().m_123341_() / 2, groundOffset,
                f_73656_.m_163801_().m_123343_() > 24 ? f_73656_.m_163801_().m_123343_() - 8
                : f_73656_.m_163801_().m_123343_() + 1);
        // The local point is rotated with the piece's settings and then offset by the template
        // origin.
        return StructureTemplate.m_74563_(f_73657_, local).m_121955_(f_73658_);
    }

    /**
     * World columns of the authored low stone approaches, mapped to their ground height. Computed once from
     * the template and cached.
     */
    public Map<Long, Integer> outdoorPaths() {
        // Double-checked locking: the unlocked read serves the common case and the second read
        // inside the lock stops two threads from both computing.
        Map<Long, Integer> cached = outdoorPaths;
        if (cached != null) return cached;
        synchronized (this) {
            cached = outdoorPaths;
            if (cached != null) return cached;
            // The template is read back as NBT so each block entry gives its position and palette
            // name.
            CompoundTag n = f_73656_.m_74618_(new CompoundTag());
            ListTag palette = n.m_128437_("palette", Tag.TAG_COMPOUND);
            ListTag blocks = n.m_128437_("blocks", Tag.TAG_COMPOUND);
            Map<Long, Integer> high = new HashMap<>();
            ArrayList<BlockPos> low = new ArrayList<>();
            for (Tag raw : blocks) {
                CompoundTag b = (CompoundTag) raw;
                ListTag pos = b.m_128437_("pos", Tag.TAG_INT);
                int x = pos.m_128763_(0); int y = pos.m_128763_(1); int z = pos.m_128763_(2);
                String name = palette.m_128728_(b.m_128451_("state")).m_128461_("Name");
                // Air, cave air and structure void are skipped, so they neither raise a column's
                // height nor count as path.
                if (name.equals("minecraft:air") || name.equals("minecraft:cave_air")
                        || name.equals("minecraft:structure_void")) continue;
                Block block = ForgeRegistries.BLOCKS.getValue(
                        new net.minecraft.resources.ResourceLocation(name));
                if (block != null && VillageNatureProtection.nature(block.m_49966_())) continue;
                // ChunkPos packing is used here only to fold an x/z pair into one long key.
                long column = ChunkPos.m_45589_(x, z);
                // high ends up holding the topmost solid y of each template column.
                high.merge(column, y, Math::max);
                // A path candidate must be one of the listed ground materials at groundOffset or
                // one block above it.
                if (y >= groundOffset && y <= groundOffset + 1 && (name.equals("minecraft:stone_bricks")
                        || name.equals("minecraft:dirt_path") || name.equals("minecraft:gravel")
                        || name.equals("minecraft:cobblestone") || name.equals("minecraft:smooth_stone")
                        || name.equals("minecraft:polished_andesite"))) {
                    low.add(new BlockPos(x, y, z));
                }
            }
            Map<Long, Integer> materialized = new HashMap<>();
            for (BlockPos p : low) {
                // Only candidates that are the topmost solid block in their column are kept, so
                // anything roofed over is left out.
                if (high.get(ChunkPos.m_45589_(p.m_123341_(), p.m_123343_())) != p.m_123342_()) continue;
                BlockPos world = StructureTemplate.m_74563_(f_73657_, p).m_121955_(f_73658_);
                // The key is the world column and the value is the block's world y, after rotation
                // and origin offset.
                materialized.put(ChunkPos.m_45589_(world.m_123341_(), world.m_123343_()), world.m_123342_());
            }
            // Fixed threshold cells, local x 12 to 14 and z 23 to 24, are added at ground level
            // whatever the template holds there.
            if (templateId().m_135815_().endsWith("/broken_inn")
                    || templateId().m_135815_().endsWith("/inn")) {
                // The inn's threshold cells always count as path.
                for (int x = 12; x <= 14; x++) for (int z = 23; z <= 24; z++) {
                    BlockPos w = StructureTemplate.m_74563_(f_73657_,
                            new BlockPos(x, groundOffset, z)).m_121955_(f_73658_);
                    materialized.put(ChunkPos.m_45589_(w.m_123341_(), w.m_123343_()), w.m_123342_());
                }
            }
            if (GuildHall.template(templateId())) {
                // The guild hall's entrance cells always count as path.
                for (int x = 0; x <= 1; x++) for (int z = 11; z <= 13; z++) {
                    BlockPos w = StructureTemplate.m_74563_(f_73657_,
                            new BlockPos(x, groundOffset, z)).m_121955_(f_73658_);
                    materialized.put(ChunkPos.m_45589_(w.m_123341_(), w.m_123343_()), w.m_123342_());
                }
            }
            // The adventurers' guild adds local x 0 to 1 and z 9 to 11 at ground level as path.
            if (templateId().m_135815_().endsWith("/adventurers_guild")) {
                for (int x = 0; x <= 1; x++) for (int z = 9; z <= 11; z++) {
                    BlockPos w = StructureTemplate.m_74563_(f_73657_,
                            new BlockPos(x, groundOffset, z)).m_121955_(f_73658_);
                    materialized.put(ChunkPos.m_45589_(w.m_123341_(), w.m_123343_()), w.m_123342_());
                }
            }
            outdoorPaths = Map.copyOf(materialized);
            return outdoorPaths;
        }
    }

    /** Whether the position lies above an outdoor path column, up to 64 blocks over its ground. */
    public boolean protectsOutdoorPath(BlockPos p) {
        // A missing column gives null and therefore false.
        Integer floor = outdoorPaths().get(ChunkPos.m_45589_(p.m_123341_(), p.m_123343_()));
        // The floor itself is not protected, only the 64 blocks above it: for a floor at 70, y 71
        // through 134 return true.
        return floor != null && p.m_123342_() > floor && p.m_123342_() <= floor + 64;
    }

    /** Torii pieces let roads pass along a five-wide strip through their centre line. */
    public boolean permitsRoad(BlockPos world) {
        if (!templateId().m_135815_().endsWith("/torii")) return false;
        // Quarter turns invert to the opposite quarter turn; no rotation and the half turn are
        // their own inverses.
        Rotation inverse = switch (rotation()) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> rotation();
        };
        // The offset from the origin is turned back into template-local axes before the strip
        // test.
        BlockPos local = world.m_121996_(f_73658_).m_7954_(inverse);
        int walkableDepth = f_73656_.m_163801_().m_123343_();
        // The strip spans five columns centred on half the width (width 7 allows x 1 to 5) and
        // runs the full template depth.
        return Math.abs(local.m_123341_() - f_73656_.m_163801_().m_123341_() / 2) <= 2
                && local.m_123343_() >= 0 && local.m_123343_() < walkableDepth;
    }
    /** World position of the leader anchor, or null if none was set. */
    public BlockPos leaderPosition() {
        return leaderLocal == null ? null : StructureTemplate.m_74563_(f_73657_, leaderLocal)
                .m_121955_(f_73658_);
    }

    /** Clears the piece's box and places the template again, ignoring entities and without a new leader. */
    public void rebuild(ServerLevel level) {
        // The piece's whole box is cleared and rebuilt, not only the chunks currently being
        // generated.
        BoundingBox box = m_73547_();
        boolean keepEntities = f_73657_.m_74408_();
        boolean keepLeader = leaderPlaced;
        f_73657_.m_74392_(true);
        // Marking the leader as placed keeps the post-process pass from spawning a second leader;
        // the finally block restores both saved flags even if placement throws.
        leaderPlaced = true;
        clear(level, box);
        try {
            // Shifting right by four turns block coordinates into chunk coordinates; a box from x
            // 30 to 40 covers chunks 1 and 2.
            for (int cx = box.m_162395_() >> 4; cx <= box.m_162399_() >> 4; cx++)
                for (int cz = box.m_162398_() >> 4; cz <= box.m_162401_() >> 4; cz++) {
                    ChunkPos chunk = new ChunkPos(cx, cz);
                    // Each pass gets the chunk's full column from minimum build height to the top,
                    // so the post-process clipping is limited only by the chunk.
                    BoundingBox intersection = new BoundingBox(chunk.m_45604_(), level.m_141937_(),
                            chunk.m_45605_(), chunk.m_45608_(), level.m_151558_() - 1,
                            chunk.m_45609_());
                    // The pivot is the chunk's middle at the box's lowest y.
                    m_213694_(level, level.m_215010_(), level.m_7726_().m_8481_(), level.f_46441_,
                            intersection, chunk, chunk.m_151394_(box.m_162396_()));
                }
        } finally {
            f_73657_.m_74392_(keepEntities);
            leaderPlaced = keepLeader;
        }
    }

    /** Sets every non-air block in the box to air, from the top down. */
    public static void clear(ServerLevel level, BoundingBox box) {
        BlockState air = Blocks.f_50016_.m_49966_();
        // Notify clients, skip neighbour shape updates and suppress drops.
        int options = 50;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = box.m_162400_(); y >= box.m_162396_(); y--) for (int x = box.m_162395_(); x <= box.m_162399_(); x++)
            for (int z = box.m_162398_(); z <= box.m_162401_(); z++) if (!level.m_8055_(p.m_122178_(x, y, z)).m_60795_())
                level.m_7731_(p, air, options);
    }

    /**
     * Turns a template-local position into world coordinates with the same rotation and origin as
     * placement.
     */
    public BlockPos world(BlockPos local) { return StructureTemplate.m_74563_(f_73657_, local).m_121955_(f_73658_); }

    public SocietyBuildingPiece(StructureTemplateManager templates, ResourceLocation id, BlockPos pos,
                                Rotation rotation, int groundMin) {
        // A ground offset of zero puts the foundation at the origin's y.
        this(templates, id, pos, rotation, groundMin, 0);
    }

    public SocietyBuildingPiece(StructureTemplateManager templates, ResourceLocation id, BlockPos pos,
                                Rotation rotation, int groundMin, int groundOffset) {
        super(SocietyWorldgen.BUILDING.get(), 0, templates, id, id.toString(), settings(rotation), pos);
        this.groundMin = groundMin;
        this.groundOffset = groundOffset;
    }

    public SocietyBuildingPiece(StructureTemplateManager templates, CompoundTag tag) {
        super(SocietyWorldgen.BUILDING.get(), tag, templates,
                id -> settings(Rotation.valueOf(tag.m_128461_("Rot"))));
        groundMin = tag.m_128451_("GroundMin");
        groundOffset = tag.m_128451_("GroundOffset");
        // LeaderLocal is optional, matching the save override, which writes it only when an anchor
        // exists.
        leaderLocal = tag.m_128441_("LeaderLocal") ? BlockPos.m_122022_(tag.m_128454_("LeaderLocal")) : null;
        leaderPlaced = tag.m_128471_("LeaderPlaced");
    }

    private static StructurePlaceSettings settings(Rotation rotation) {
        // The jigsaw replacement processor swaps jigsaw blocks for their final states during
        // placement.
        return new StructurePlaceSettings().m_74379_(rotation).m_74392_(false).m_74402_(true)
                .m_74383_(JigsawReplacementProcessor.f_74122_);
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super.m_183620_(ctx, tag);
        tag.m_128359_("Rot", f_73657_.m_74404_().name());
        tag.m_128405_("GroundMin", groundMin);
        tag.m_128405_("GroundOffset", groundOffset);
        if (leaderLocal != null) tag.m_128356_("LeaderLocal", leaderLocal.m_121878_());
        tag.m_128379_("LeaderPlaced", leaderPlaced);
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager sm, ChunkGenerator gen, RandomSource rng,
                      BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        BoundingBox plot = m_73547_();
        // The foundation level is the template origin's y raised by groundOffset.
        int foundation = f_73658_.m_123342_() + groundOffset;
        // Grading runs before the template is placed, over the plot clipped to this chunk's box.
        for (int x = Math.max(plot.m_162395_(), chunkBox.m_162395_()); x <= Math.min(plot.m_162399_(), chunkBox.m_162399_()); x++)
            for (int z = Math.max(plot.m_162398_(), chunkBox.m_162398_()); z <= Math.min(plot.m_162401_(), chunkBox.m_162401_()); z++)
                SocietyTerrain.gradeColumn(level, new BlockPos(x, foundation, z));
        super.m_213694_(level, sm, gen, rng, chunkBox, chunkPos, pivot);
        // Loot assignment follows placement, so the template's blocks are present when it runs.
        VillageLoot.assign(level, f_73656_, f_73658_, f_73657_, templateId(), rng);
        // Strip vines above the surface within the plot.
        for (int x = Math.max(plot.m_162395_(), chunkBox.m_162395_()); x <= Math.min(plot.m_162399_(), chunkBox.m_162399_()); x++)
            for (int z = Math.max(plot.m_162398_(), chunkBox.m_162398_()); z <= Math.min(plot.m_162401_(), chunkBox.m_162401_()); z++)
                for (int y = foundation + 1; y <= Math.min(level.m_151558_() - 1,
                        plot.m_162400_() + 1); y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    // Vines are cleared from just above the foundation up to one block over the
                    // plot top, capped below the world's build limit.
                    if (VillageNatureProtection.vines(level.m_8055_(p)))
                        level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                }
        // The plaza platform's theme comes from the template path: the meidenlife_village
        // namespace prefix selects MEIDENLIFE, any other plaza JUJUTSU.
        if (templateId().m_135815_().endsWith("/plaza"))
            VillageWaystones.platform(level, f_73658_, f_73657_, f_73656_.m_163801_(),
                    chunkBox, templateId().m_135815_().startsWith("meidenlife_village/")
                    ? VillageTheme.MEIDENLIFE : VillageTheme.JUJUTSU);
        // Foundations are filled after the template and decorations, at the origin's y rather than
        // the raised foundation level.
        for (int x = Math.max(plot.m_162395_(), chunkBox.m_162395_()); x <= Math.min(plot.m_162399_(), chunkBox.m_162399_()); x++)
            for (int z = Math.max(plot.m_162398_(), chunkBox.m_162398_()); z <= Math.min(plot.m_162401_(), chunkBox.m_162401_()); z++)
                SocietyTerrain.foundation(level, new BlockPos(x, f_73658_.m_123342_(), z));

        // NPCs are runtime entities, not template blocks. Place the leader once, at its transformed
        // anchor, in the chunk that contains it.
        BlockPos leaderAt = leaderPosition();
        // Only the chunk box holding the anchor can spawn the leader, and a saved true flag stops
        // a second spawn on any later pass.
        if (!leaderPlaced && leaderAt != null
                && chunkBox.m_71051_(leaderAt)) {
            // Temple templates get the LIZZY entity cast to SorcererHead; every other template
            // gets a plain SORCERER_HEAD.
            SorcererHead isa = MeidenlifeTemple.is(templateId())
                    ? (SorcererHead) TojiContent.LIZZY.get().m_20615_(level.m_6018_())
                    : TojiContent.SORCERER_HEAD.get().m_20615_(level.m_6018_());
            if (isa != null) {
                isa.m_7678_(leaderAt.m_123341_() + 0.5, leaderAt.m_123342_(), leaderAt.m_123343_() + 0.5,
                        f_73657_.m_74404_().m_55949_(0, 360), 0.0F);
                isa.villageHome(leaderAt);
                // The flag takes the spawn result, so a refused spawn leaves it false.
                leaderPlaced = level.m_7967_(isa);
            }
        }
    }

    /**
     * Data markers are left as placed; this override does nothing with them.
     */
    @Override
    protected void m_213704_(String data, BlockPos pos, ServerLevelAccessor level, RandomSource rng,
                                    BoundingBox chunkBox) {
        // Data markers are ignored.
    }
}
