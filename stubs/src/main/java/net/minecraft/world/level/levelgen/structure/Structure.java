// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A configured structure: where it may start, and the pieces it lays out there. */
public class Structure {
    protected final StructureSettings settings;

    public Structure(StructureSettings settings) {
        this.settings = settings;
    }

    public StructureSettings settings() {
        return settings;
    }

    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        return Optional.empty();
    }

    public StructureType<?> m_213658_() {
        return null;
    }

    /**
     * Finds the start point and collects the pieces; an invalid start when there is no site, or
     * when the biome at the start point is not one the context allows.
     */
    public StructureStart generate(GenerationContext context) {
        Optional<GenerationStub> stub = m_214086_(context);
        if (stub.isEmpty()) return StructureStart.f_73561_;
        BlockPos at = stub.get().position();
        if (!context.f_226630_().test(context.f_226623_().m_203407_(at.m_123341_() >> 2, at.m_123342_() >> 2,
                at.m_123343_() >> 2, context.f_226624_().m_224579_()))) return StructureStart.f_73561_;
        StructurePiecesBuilder builder = new StructurePiecesBuilder();
        stub.get().generator().accept(builder);
        StructureStart start = new StructureStart(this, context.f_226628_(), builder.pieces());
        return start.m_73603_() ? start : StructureStart.f_73561_;
    }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> m_226567_(RecordCodecBuilder.Instance<S> instance) {
        return new RecordCodecBuilder<>(StructureSettings::read, (structure, json) -> structure.settings().write(json));
    }

    public static <S extends Structure> Codec<S> m_226607_(Function<StructureSettings, S> factory) {
        return RecordCodecBuilder.create(instance -> instance.group(m_226567_(instance)).apply(instance, factory));
    }

    /** The settings every structure has, as its JSON gives them. */
    public record StructureSettings(String biomes, String step, String terrainAdaptation) {
        static StructureSettings read(JsonObject json) {
            return new StructureSettings(
                    json.has("biomes") ? json.get("biomes").toString().replace("\"", "") : "",
                    json.has("step") ? json.get("step").getAsString() : "surface_structures",
                    json.has("terrain_adaptation") ? json.get("terrain_adaptation").getAsString() : "none");
        }

        /** Whether the structure may start in the biome: its biomes are a tag (#id), one id or a list of ids. */
        public boolean allows(Holder<Biome> biome) {
            if (biomes.startsWith("#")) return biome.m_203656_(net.minecraft.tags.TagKey.m_203882_(
                    net.minecraft.core.registries.Registries.f_256952_, new net.minecraft.resources.ResourceLocation(biomes.substring(1))));
            for (String id : biomes.replace("[", "").replace("]", "").split(",")) {
                if (!id.isBlank() && biome.m_203565_(net.minecraft.resources.ResourceKey.m_135785_(
                        net.minecraft.core.registries.Registries.f_256952_, new net.minecraft.resources.ResourceLocation(id.trim())))) return true;
            }
            return false;
        }

        void write(JsonObject json) {
            json.addProperty("biomes", biomes);
            json.addProperty("step", step);
            json.addProperty("terrain_adaptation", terrainAdaptation);
        }
    }

    /** Where a structure starts and how to lay out its pieces. */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
    }

    /** What a structure may look at to choose its site. */
    public record GenerationContext(ChunkGenerator f_226622_, BiomeSource f_226623_, RandomState f_226624_,
                                    StructureTemplateManager f_226625_, RandomSource f_226626_, long f_226627_,
                                    ChunkPos f_226628_, LevelHeightAccessor f_226629_, Predicate<Holder<Biome>> f_226630_) {
    }
}
