/*
 * Chooses where a cursed temple may generate and builds its single template piece. The generation
 * hook samples terrain heights around the reference column and rejects sites that are wet, uneven,
 * too low or too high. Otherwise it returns a stub that adds one TemplePiece, with its origin set
 * two blocks below the median sampled ground height.
 */
package nl.dorranor.toji.temple;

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

public final class CursedTempleStructure extends Structure {
    public static final ResourceLocation ID = new ResourceLocation("tojisurvival", "cursed_temple");
    /**
     * The codec builds structures only from their shared settings; the class keeps no state of its
     * own.
     */
    public static final Codec<CursedTempleStructure> CODEC = m_226607_(CursedTempleStructure::new);

    public CursedTempleStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        int cx = context.f_226628_().m_151390_();
        int cz = context.f_226628_().m_151393_();
        ChunkGenerator generator = context.f_226622_();
        // Sample a 4x3 grid over the footprint; any water column rejects the site
        int[] heights = new int[12]; int index = 0;
        // dx takes -21, -7, 7 and 21 and dz takes -25, 0 and 25, giving exactly the 12 samples the
        // array holds; the first mismatch returns early, before the remaining columns are sampled.
        for (int dx = -21; dx <= 21; dx += 14) {
            for (int dz = -25; dz <= 25; dz += 25) {
                int ground = generator.m_214096_(cx + dx, cz + dz, Heightmap.Types.WORLD_SURFACE_WG, context.f_226629_(), context.f_226624_());
                int floor = generator.m_214096_(cx + dx, cz + dz, Heightmap.Types.OCEAN_FLOOR_WG, context.f_226629_(), context.f_226624_());
                if (ground != floor) return Optional.empty();
                heights[index++] = ground;
            }
        }
        java.util.Arrays.sort(heights);
        // After sorting, index 6 is the upper of the two middle values. A spread above 7 rejects
        // the site: lowest 64 and highest 72 fails, while 64 to 71 passes.
        int ground = heights[6];
        if (heights[11] - heights[0] > 7 || ground <= generator.m_6337_() + 1 || ground + 24 >= context.f_226629_().m_151558_()) {
            return Optional.empty();
        }
        BlockPos origin = new BlockPos(cx - TemplePiece.ALTAR.m_123341_(), ground - 2, cz - 27);
        return Optional.of(new GenerationStub(origin, builder -> builder.m_142679_(new TemplePiece(context.f_226625_(), origin))));
    }

    @Override
    public StructureType<?> m_213658_() {
        return SocietyWorldgen.CURSED_TEMPLE.get();
    }
}
