/*
 * Hooks chunk generation at two points. After structures are created for a chunk, the chunk is
 * recorded in VillageStartIndex under its ServerLevel. Biome decoration is bracketed by
 * VillageGenerationPriority: begin runs at method entry and end at method return.
 * VillageStructurePriorityMixin uses that bracket when structure pieces are placed inside
 * decoration.
 */
package nl.dorranor.toji.village.mixin;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import nl.dorranor.toji.village.VillageGenerationPriority;
import nl.dorranor.toji.village.VillageStartIndex;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkGenerator.class)
public abstract class VillageDecorationMixin {
    @Inject(method = "createStructures", at = @At("RETURN"))
    private void toji$index(RegistryAccess registryAccess, ChunkGeneratorStructureState state,
                            StructureManager structureManager, ChunkAccess chunk,
                            StructureTemplateManager templateManager, CallbackInfo callback) {
        // createStructures is given no level, so it is taken from the structure manager through
        // the accessor.
        LevelAccessor level = ((StructureManagerLevelAccessor) structureManager).toji$level();
        // Only server-side level accessors yield a ServerLevel. For any other level the chunk is
        // not indexed.
        if (level instanceof ServerLevelAccessor serverLevel) {
            VillageStartIndex.remember(serverLevel.m_6018_(), chunk);
        }
    }

    @Inject(method = "applyBiomeDecoration", at = @At("HEAD"))
    private void toji$begin(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager, CallbackInfo callback) {
        // Opens the decoration bracket, and end below closes it when the call returns.
        VillageGenerationPriority.begin();
    }

    @Inject(method = "applyBiomeDecoration", at = @At("RETURN"))
    private void toji$end(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager, CallbackInfo callback) {
        VillageGenerationPriority.end();
    }
}
