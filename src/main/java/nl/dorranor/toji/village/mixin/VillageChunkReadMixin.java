/*
 * After a chunk is read back from saved data, hands it with its server level to
 * VillageStartIndex.remember. This indexes loaded chunks the same way VillageDecorationMixin
 * indexes newly generated ones.
 */
package nl.dorranor.toji.village.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

import nl.dorranor.toji.village.VillageStartIndex;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Remembers chunks restored from disk in the village start index. */
@Mixin(ChunkSerializer.class)
public abstract class VillageChunkReadMixin {
    @Inject(method = "read", at = @At("RETURN"))
    private static void toji$index(ServerLevel level, PoiManager poiManager, ChunkPos chunkPos,
                                   CompoundTag tag, CallbackInfoReturnable<ProtoChunk> callback) {
        // Guards against a read that produced no chunk, so remember is never given null.
        if (callback.getReturnValue() != null) {
            VillageStartIndex.remember(level, (ChunkAccess) callback.getReturnValue());
        }
    }
}
