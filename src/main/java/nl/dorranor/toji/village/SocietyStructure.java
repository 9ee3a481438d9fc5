/*
 * Generates a village from a decoded plan of template buildings, optional road cells and a theme,
 * all turned by one rotation around a center taken from the chunk position. The stub method
 * rejects centers by surface height and biome, then defers piece building to buildVillage.
 * buildVillage samples terrain under each building, rejects steep, out-of-range or flooded sites,
 * evens out neighbour heights, sets leader anchors by theme, plans roads and adds a grove when a
 * torii is present. Every rejection returns before anything is added to the builder, so a site
 * gets all its pieces or none. One map of sampled heights is shared between building sampling and
 * road planning within a generation.
 */
package nl.dorranor.toji.village;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The Jujutsu Society's village plan: a list of structure-template buildings, the
 * road cells connecting them, and the {@linkplain VillageTheme theme} of the village.
 */
public final class SocietyStructure extends Structure {
    /**
     * x and z are the building's offset from the village center before rotation; groundY sinks the
     * placed template that many blocks below the sampled floor.
     */
    public record Building(ResourceLocation template, int x, int z, int groundY) {
        public Building(ResourceLocation template, int x, int z) {
            this(template, x, z, 0);
        }

        /**
         * Out-of-range values fail decoding; ground_y defaults to 0 when absent.
         */
        public static final Codec<Building> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.f_135803_.fieldOf("template").forGetter(Building::template),
            Codec.intRange(-128, 128).fieldOf("x").forGetter(Building::x),
            Codec.intRange(-128, 128).fieldOf("z").forGetter(Building::z),
            Codec.intRange(0, 16).optionalFieldOf("ground_y", 0).forGetter(Building::groundY)
        ).apply(instance, (template, x, z, groundY) -> new Building(template, x, z, groundY)));
    }

    /**
     * The constructor's checks still run after decoding, so a plan with 33 buildings or a bad
     * anchor fails with IllegalArgumentException.
     */
    public static final Codec<SocietyStructure> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        SocietyStructure.m_226567_(instance),
        Building.CODEC.listOf().fieldOf("buildings").forGetter(o -> o.buildings),
        // Without saved roads no road blocks are placed.
        RoadCell.CODEC.listOf().optionalFieldOf("roads", List.of()).forGetter(o -> o.roads),
        VillageTheme.CODEC.optionalFieldOf("theme", VillageTheme.JUJUTSU).forGetter(o -> o.theme)
    ).apply(instance, (settings, buildings, roads, theme) -> new SocietyStructure(settings, buildings, roads, theme)));

    /** One road cell; {@code anchor} is a building index or -1. */
    public record RoadCell(int x, int z, int anchor, int floorY) {
        /**
         * The anchor range -1..31 matches the 32-building limit, with -1 as the default for an
         * unanchored cell.
         */
        public static final Codec<RoadCell> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(-128, 128).fieldOf("x").forGetter(RoadCell::x),
            Codec.intRange(-128, 128).fieldOf("z").forGetter(RoadCell::z),
            Codec.intRange(-1, 31).optionalFieldOf("anchor", -1).forGetter(RoadCell::anchor),
            Codec.intRange(-8, 96).optionalFieldOf("floor_y", 0).forGetter(RoadCell::floorY)
        ).apply(instance, RoadCell::new));
    }

    /**
     * Order matters: RoadCell.anchor and the keystone search index into this list, and pieces are
     * built in the same order.
     */
    private final List<Building> buildings;
    private final List<RoadCell> roads;
    private final VillageTheme theme;

    /** @throws IllegalArgumentException if there are no buildings or more than 32. */
    public SocietyStructure(Structure.StructureSettings settings, List<Building> buildings) {
        this(settings, buildings, List.of());
    }

    public SocietyStructure(Structure.StructureSettings settings, List<Building> buildings, List<RoadCell> roads) {
        this(settings, buildings, roads, VillageTheme.JUJUTSU);
    }

    public SocietyStructure(Structure.StructureSettings settings, List<Building> buildings,
                            List<RoadCell> roads, VillageTheme theme) {
        super(settings);
        // With 32 buildings the highest valid index is 31, the codec's anchor bound.
        if (buildings.isEmpty() || buildings.size() > 32) {
            throw new IllegalArgumentException("Society needs 1–32 buildings");
        }
        // With 5 buildings, an anchor of 4 passes and 5 fails; anchors below -1 are already
        // excluded by the codec range.
        if (roads.size() > 8192 || roads.stream().anyMatch(cell -> cell.anchor() >= buildings.size())) {
            throw new IllegalArgumentException("Invalid Society road plan");
        }
        // Copies into unmodifiable lists, so later changes to the caller's lists do not alter the
        // plan.
        this.buildings = List.copyOf(buildings);
        this.roads = List.copyOf(roads);
        this.theme = theme;
    }

    @Override
    protected Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext context) {
        Rotation rotation = Rotation.m_221990_(context.f_226626_());
        // The y of 0 is a placeholder; the surface height is put in when the stub is created.
        BlockPos center = new BlockPos(context.f_226628_().m_151390_(), 0, context.f_226628_().m_151393_());
        int heightmapY = context.f_226622_().m_214096_(
            center.m_123341_(), center.m_123343_(),
            Heightmap.Types.WORLD_SURFACE_WG,
            context.f_226629_(), context.f_226624_());
        // Rejects a center more than two blocks below the generator's sea level (with sea level
        // 63, surface 60 fails and 61 passes) or within 32 blocks of the accessor's upper height
        // bound.
        if (heightmapY < context.f_226622_().m_6337_() - 2 || heightmapY + 32 >= context.f_226629_().m_151558_()) {
            return Optional.empty();
        }
        // Biome sampled at the surface height of the village center, in quart coordinates
        Holder<Biome> biome = context.f_226623_().m_203407_(
            center.m_123341_() >> 2, heightmapY >> 2, center.m_123343_() >> 2,
            context.f_226624_().m_224579_());
        // The biome predicate from the context must accept the sampled biome, or no village is
        // made.
        if (!context.f_226630_().test(biome)) {
            return Optional.empty();
        }
        // The stub sits at the center raised to surface height; pieces are only built when the
        // lambda runs.
        return Optional.of(new Structure.GenerationStub(center.m_175288_(heightmapY),
            builder -> buildVillage(context, center, rotation, builder)));
    }

    private void buildVillage(Structure.GenerationContext context, BlockPos center, Rotation rotation,
                              StructurePiecesBuilder builder) {
        // Largest allowed spread between the lowest and highest sampled surface under one
        // building.
        int maxGroundGap = 40;
        List<SocietyBuildingPiece> pieces = new ArrayList<>();
        // Keys pack block x and z into a long; the same map later goes to the road planner, so
        // road cells reuse these samples.
        HashMap<Long, Integer> sampledHeights = new HashMap<>();
        for (Building building : buildings) {
            // An interrupted worker abandons the village at once instead of finishing a partial
            // plan.
            if (Thread.currentThread().isInterrupted()) return;
            StructureTemplateManager templates = context.f_226625_();
            StructureTemplate template = templates.m_230359_(building.template());
            Vec3i size = template.m_163801_();
            // Templates with any zero dimension, or larger than 128 x 96 x 128, stop the whole
            // village, not just that building.
            if (size.m_123341_() <= 0 || size.m_123343_() <= 0 || size.m_123342_() <= 0
                || size.m_123341_() > 128 || size.m_123343_() > 128 || size.m_123342_() > 96) {
                return; // empty or oversized template: no village
            }
            // The offset is rotated like the templates and then added to the center, so the layout
            // turns as a whole.
            BlockPos origin = center.m_121955_(new BlockPos(building.x(), 0, building.z()).m_7954_(rotation));
            BoundingBox footprint = template.m_74633_(new StructurePlaceSettings().m_74379_(rotation), origin);
            int lowestSurface = Integer.MAX_VALUE;
            int lowSurfaceX = origin.m_123341_();
            int lowSurfaceZ = origin.m_123343_();
            int highestSurface = Integer.MIN_VALUE;
            ArrayList<Integer> surfaceSamples = new ArrayList<>();
            // Sample the footprint, reusing heights this village generation has already sampled.
            for (int sampleX : TerrainPlacement.sampleAxis(footprint.m_162395_(), footprint.m_162399_())) {
                for (int sampleZ : TerrainPlacement.sampleAxis(footprint.m_162398_(), footprint.m_162401_())) {
                    if (Thread.currentThread().isInterrupted()) return;
                    long key = ChunkPos.m_45589_(sampleX, sampleZ);
                    Integer cached = sampledHeights.get(key);
                    // One is subtracted from the heightmap value to get the block a building can
                    // stand on.
                    int standableY = cached != null ? cached
                        : context.f_226622_().m_214096_(
                            sampleX, sampleZ, Heightmap.Types.WORLD_SURFACE_WG,
                            context.f_226629_(), context.f_226624_()) - 1;
                    sampledHeights.put(key, standableY);
                    surfaceSamples.add(standableY);
                    if (standableY < lowestSurface) {
                        lowestSurface = standableY;
                        lowSurfaceX = sampleX;
                        lowSurfaceZ = sampleZ;
                    }
                    highestSurface = Math.max(highestSurface, standableY);
                    // Stops as soon as the spread is exceeded: lowest 62 and highest 103 give 41 >
                    // 40, so the site is rejected.
                    if ((long) highestSurface - lowestSurface > maxGroundGap) {
                        terrainDebug(context, building, "steep", lowestSurface, highestSurface);
                        return;
                    }
                }
            }
            // Also rejected when the lowest sample is under the accessor's lower height bound.
            if (!TerrainPlacement.isSuitable(lowestSurface, highestSurface, size.m_123342_(),
                    context.f_226629_().m_151558_(), maxGroundGap)
                    || lowestSurface < context.f_226629_().m_141937_()) {
                terrainDebug(context, building, "height", lowestSurface, highestSurface);
                return;
            }
            NoiseColumn column = context.f_226622_().m_214184_(
                lowSurfaceX, lowSurfaceZ, context.f_226629_(), context.f_226624_());
            // Fluid at the lowest sample is tolerated unless the floor is also under sea level
            // minus one; with sea level 63, floor 61 is rejected and 62 accepted.
            if (!column.m_183556_(lowestSurface).m_60819_().m_76178_() && TerrainPlacement.floorHeight(
                    surfaceSamples) < context.f_226622_().m_6337_() - 1) {
                terrainDebug(context, building, "water", lowestSurface, highestSurface);
                return; // fluid at the lowest sample and a floor below sea level
            }
            // With a floor height of 70 and groundY 3, the piece's base is placed at 67.
            pieces.add(new SocietyBuildingPiece(
                context.f_226625_(), building.template(),
                // Placed at the sampled floor height, lowered by the building's ground offset.
                new BlockPos(origin.m_123341_(), TerrainPlacement.floorHeight(surfaceSamples)
                    - building.groundY(), origin.m_123343_()),
                rotation, lowestSurface, building.groundY()));
        }
        // Heights are evened out before road planning, so the planner gets the adjusted pieces.
        fitNeighbouringPlots(pieces);
        // The dojo, if present, carries the leader anchor; otherwise the first building.
        int keystone = 0;
        // Because any rejection returns early, pieces holds one entry per building and the same
        // index applies to both lists.
        for (int i = 0; i < buildings.size(); i++) {
            if (buildings.get(i).template().m_135815_().equals("jujutsu_society/building_dojo")) {
                keystone = i;
                break;
            }
        }
        // Only the JUJUTSU theme sets an anchor on the keystone; other themes leave it unset.
        if (theme == VillageTheme.JUJUTSU) {
            pieces.get(keystone).leaderAnchor(new BlockPos(20, 4, 21));
        }
        if (theme == VillageTheme.MEIDENLIFE) {
            // Every Meidenlife temple piece gets its own anchor from MeidenlifeTemple.
            for (SocietyBuildingPiece piece : pieces) {
                if (MeidenlifeTemple.is(piece.templateId())) {
                    piece.leaderAnchor(MeidenlifeTemple.lizzy(piece.templateId()));
                }
            }
        }
        pieces.get(0).m_73547_().m_162396_();
        // A road plan that was given but cannot be placed (planner returns null) abandons the
        // whole village; no roads at all is allowed.
        SocietyRoadPiece roadMesh = roads.isEmpty() ? null
            : SocietyRoadPiece.plan(context, roads, center, rotation, pieces, sampledHeights);
        if (!roads.isEmpty() && roadMesh == null) return;
        if (roadMesh != null) roadMesh.theme(theme);
        // The grove is sized from bounds covering every building and the road mesh.
        BoundingBox bounds = StructurePiece.m_192651_(Stream.concat(pieces.stream(),
            roadMesh == null ? Stream.empty() : Stream.<StructurePiece>of(roadMesh)));
        // Only the first piece whose template path ends in "/torii" is used; without one no grove
        // is added.
        SocietyBuildingPiece torii = pieces.stream()
            .filter(building -> building.templateId().m_135815_().endsWith("/torii")).findFirst().orElse(null);
        // The grove's seed mixes a context value with the packed chunk position, so neighbouring
        // villages get different groves.
        SocietyGrovePiece grove = torii == null ? null : new SocietyGrovePiece(bounds, torii.gateFront(),
            torii.rotation().m_55954_(Direction.SOUTH),
            context.f_226627_() ^ context.f_226628_().m_45588_(), theme == VillageTheme.MEIDENLIFE);
        // Pieces are added in the order buildings, roads, grove.
        pieces.forEach(builder::m_142679_);
        if (roadMesh != null) builder.m_142679_(roadMesh);
        if (grove != null) builder.m_142679_(grove);
    }

    /** Lowers building base heights so that no building stands higher above a
     *  neighbour than the horizontal gap between their footprints. */
    private static void fitNeighbouringPlots(List<SocietyBuildingPiece> pieces) {
        int count = pieces.size();
        int[] y = new int[count];
        // Each piece's effective ground is its box bottom plus its ground offset.
        for (int i = 0; i < count; i++) y[i] = pieces.get(i).m_73547_().m_162396_() + pieces.get(i).groundOffset();
        // Repeating the sweep once per piece lets a lowering spread along a chain of neighbours;
        // heights only ever go down.
        for (int pass = 0; pass < count; pass++) {
            for (int from = 0; from < count; from++) {
                for (int to = 0; to < count; to++) {
                    BoundingBox a = pieces.get(from).m_73547_();
                    BoundingBox b = pieces.get(to).m_73547_();
                    // gap adds the empty space between the boxes on x and on z, and is 0 when they
                    // overlap; a piece compared with itself is unchanged. If A is at 80, B at 70
                    // and the boxes are 4 apart on x and touching on z, A drops to 74.
                    int gap = Math.max(0, Math.max(a.m_162395_() - b.m_162399_(), b.m_162395_() - a.m_162399_()))
                        + Math.max(0, Math.max(a.m_162398_() - b.m_162401_(), b.m_162398_() - a.m_162401_()));
                    y[from] = Math.min(y[from], y[to] + gap);
                }
            }
        }
        // Each piece is moved vertically as a whole to its relaxed height.
        for (int i = 0; i < count; i++) {
            SocietyBuildingPiece piece = pieces.get(i);
            // Shifts the box so its bottom becomes the relaxed ground minus the ground offset.
            piece.m_6324_(0, y[i] - piece.m_73547_().m_162396_() - piece.groundOffset(), 0);
        }
    }

    @Override
    public StructureType<?> m_213658_() {
        return SocietyWorldgen.SOCIETY.get();
    }

    /** Logs a rejected site when the toji.societyTerrainDebug system property is set. */
    private static void terrainDebug(Structure.GenerationContext context, Building building,
                                     String reason, int lowestSurface, int highestSurface) {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        if (Boolean.getBoolean("toji.societyTerrainDebug")) {
            LogUtils.getLogger().info(
                "SOCIETY_SITE_REJECTED chunk {} building {} reason {} ground {}..{}",
                context.f_226628_(), building.template(), reason, lowestSurface, highestSurface);
        }
    }

}
