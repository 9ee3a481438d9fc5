/*
 * Decides whether a cursed shrine may generate at a chunk and hands the build to
 * ShrinePiece.arena. It reads two heightmaps at nine points around the chunk's block position. It
 * rejects the site if the two heightmaps differ at any point, if the heights spread by more than
 * 6, if the median is not more than one above m_6337_(), or if the median plus 16 reaches
 * m_151558_(). Otherwise the origin is shifted so that the altar column lands on the sampled
 * centre.
 */
package nl.dorranor.toji.shrine;

import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

import nl.dorranor.toji.village.SocietyWorldgen;

/**
 * The shrine, as a world feature.
 *
 * It maps the ground first: a 3x3 grid of samples around the chunk centre
 * must be dry, nearly flat, above sea level and leave headroom below the
 * build limit, and the altar is placed at the median height.
 */
public final class CursedShrineStructure extends Structure {

    public static final ResourceLocation ID = new ResourceLocation("tojisurvival", "cursed_shrine");
    public static final Codec<CursedShrineStructure> CODEC = m_226607_(CursedShrineStructure::new);

    public CursedShrineStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext context) {
        int x = context.f_226628_().m_151390_();
        int z = context.f_226628_().m_151393_();
        ChunkGenerator generator = context.f_226622_();
        int[] heights = new int[9];
        int i = 0;
        // dx and dz each take -14, 0 and 14, which fills heights with exactly nine samples across
        // a 28-block square.
        for (int dx = -14; dx <= 14; dx += 14) {
            for (int dz = -14; dz <= 14; dz += 14) {
                int top = generator.m_214096_(x + dx, z + dz, Heightmap.Types.WORLD_SURFACE_WG, context.f_226629_(), context.f_226624_());
                int floor = generator.m_214096_(x + dx, z + dz, Heightmap.Types.OCEAN_FLOOR_WG, context.f_226629_(), context.f_226624_());
                // The two heightmaps disagree where something non-solid such as water lies over
                // the ground, so a single wet sample rejects the site.
                if (top != floor) {
                    return Optional.empty();
                }
                heights[i++] = top;
            }
        }
        Arrays.sort(heights);
        // After sorting, index 4 is the median of the nine samples; heights 70, 70, 71, 71, 72,
        // 72, 73, 74, 76 give y = 72 and a spread of 6, which still passes.
        int y = heights[4];
        if (heights[8] - heights[0] > 6 || y <= generator.m_6337_() + 1 || y + 16 >= context.f_226629_().m_151558_()) {
            return Optional.empty();
        }

        // Subtracting ARENA_ALTAR's X and Z puts the altar column at x, z, while the origin's Y is
        // two below the median whatever the altar's own Y offset is.
        BlockPos origin = new BlockPos(x - ShrinePiece.ARENA_ALTAR.m_123341_(), y - 2,
                z - ShrinePiece.ARENA_ALTAR.m_123343_());
        return Optional.of(new Structure.GenerationStub(origin, builder ->
                builder.m_142679_(ShrinePiece.arena(context.f_226625_(), origin))));
    }

    @Override
    public StructureType<?> m_213658_() {
        return SocietyWorldgen.CURSED_SHRINE.get();
    }
}
